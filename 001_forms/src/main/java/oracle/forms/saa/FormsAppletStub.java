/*
 * Gives the applet its environment from a parameter map and a target prefix passed in by the host.
 * Parameters are read straight from the map. The document and code base URLs are the target string
 * with the DOCUMENTBASE or CODEBASE parameter appended. The active flag is set by the host, and
 * resize requests are ignored.
 */
package oracle.forms.saa;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

public class FormsAppletStub implements AppletStub

{

    private boolean mActive=false;
    public void setActive(boolean active)
    {
        this.mActive=active;
    }

    private FormsAppletContext mContext;
    private TreeMap<String,String> mAppletParameters ;
    private String mTarget="";
    FormsAppletStub(String target,TreeMap<String,String> pars)
    {
        mContext=new FormsAppletContext();
        this.mTarget=target;
        this.mAppletParameters=pars;
    }
    public boolean isActive()
    {
        return mActive;
    }

    public URL getDocumentBase()
    {
        URL url=null;
        try
        {
            // A missing DOCUMENTBASE appends the text "null"; a malformed result prints the
            // message and returns null.
            url = new URL(mTarget+getParameter("DOCUMENTBASE"));
        }
        catch (MalformedURLException e)
        {
            System.out.println(e.getMessage());
        }
        return url;
    }

    public URL getCodeBase()
    {
        URL url=null;
        try
        {
            String codebase=getParameter("CODEBASE");
            // The code base always ends in one "/", so relative names resolve inside it. A missing
            // CODEBASE gives the target's root.
            codebase=(codebase!=null)?codebase.trim():"";
            if (!codebase.endsWith("/"))
                codebase+="/";
            url = new URL(mTarget+codebase);
        }
        catch (MalformedURLException e)
        {
            System.out.println(e.getMessage());
        }
        return url;
    }

    public String getParameter(String name)
    {
        // TreeMap compares names exactly, so case matters; an absent name gives null.
        return mAppletParameters.get(name);
    }

    public AppletContext getAppletContext()
    {
        return mContext;
    }

    public void appletResize(int width, int height)
    {
    }
}
