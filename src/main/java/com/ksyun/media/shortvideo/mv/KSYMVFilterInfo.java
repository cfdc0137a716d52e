package com.ksyun.media.shortvideo.mv;

import android.content.Context;
import android.text.TextUtils;

import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterBase;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.lang.reflect.Constructor;

/**
 *  Use for configuring filter info.
 */

public class KSYMVFilterInfo {

    // If use gl component
    public String vertex;
    public String fragment;
    // Name key for gl component; or className for Android
    public String name;
    // Unique identifier
    public int fid;
    // The filter object
    private ImgFilterBase mFilter;

    /*
    * If use gl component, use this function to initialization the class
    * @param vertex OpenGL ES Vertex
    * @param fragment OpenGL ES Fragment
    * @param name Key to get gl component
    * @param fid Unique id
    */
    public KSYMVFilterInfo(String vertex, String fragment, String name, int fid) {
        this.vertex = vertex;
        this.fragment = fragment;
        this.name = name;
        this.fid = fid;
    }

    /*
     * If use android component, set ImgFilterBase as a filter
     * @param className
     * @param fid
     * @param ImgFilterBase
     */
    public KSYMVFilterInfo(String className, int fid, ImgFilterBase filter) {
        this.name = className;
        this.fid = fid;
        // configFilter hands back this filter as it is given.
        this.mFilter = filter;
    }

    /*
     * Configure filter info
	 * @param glRender GLRender
     */
    public ImgFilterBase configFilter(GLRender glRender) {
        if (mFilter != null) {
            return mFilter;
        }
        // If fragment is empty, instantiate the filter class by name;
        // else build a gl filter from the shaders
        ImgFilterBase filter = null;
        if (TextUtils.isEmpty(fragment)) {
            Class<?> filterClass = null;
            try {
                // Any failure below is only printed and the method returns null. An instantiated
                // class that is not an ImgFilterBase throws ClassCastException at the cast, which
                // is not caught.
                filterClass = Class.forName(name);

                Object obj = filterClass.newInstance();

                // Every call builds a new instance, with FBO reuse turned off.
                if ((obj instanceof ImgTexFilterBase)) {
                    ((ImgTexFilterBase) obj).setReuseFbo(false);
                }
                filter = (ImgFilterBase) obj;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            MVImgTexFilterBase texFilter = new MVImgTexFilterBase(glRender);
            // Without a vertex, the filter keeps its default vertex shader.
            if (!TextUtils.isEmpty(vertex)) {
                texFilter.setVertex(vertex);
            }
            texFilter.setFragment(fragment);
            texFilter.setReuseFbo(false);
            filter = texFilter;
        }

        return filter;
    }

    /*
     * Configure filter info; a filter class may also be built through a (Context, GLRender) or a
     * (GLRender) constructor
     * @param glRender GLRender
     * @param context Context
     */
    public ImgFilterBase configFilter(GLRender glRender, Context context) {
        if (mFilter == null && TextUtils.isEmpty(fragment)) {
            try {
                for (Constructor<?> c : Class.forName(name).getConstructors()) {
                    Class<?>[] types = c.getParameterTypes();
                    Object obj = null;
                    if (types.length == 2 && types[0] == Context.class && types[1] == GLRender.class) {
                        obj = c.newInstance(context, glRender);
                    } else if (types.length == 1 && types[0] == GLRender.class) {
                        obj = c.newInstance(glRender);
                    }
                    if (obj instanceof ImgFilterBase) {
                        if (obj instanceof ImgTexFilterBase) {
                            ((ImgTexFilterBase) obj).setReuseFbo(false);
                        }
                        return (ImgFilterBase) obj;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return configFilter(glRender);
    }

}
