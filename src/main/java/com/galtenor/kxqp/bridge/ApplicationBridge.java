/*
 * Forwards Application lifecycle calls and a numbered feature call to a second Application object
 * that it obtains by reflection, through a static getInstance on a class looked up by name. The
 * bridge itself is a process-wide singleton. The inner application is cached in a static field on
 * the first successful lookup, done under the class lock, so later calls reuse it.
 * attachBaseContext and callAssistant reach the inner object's methods through invokeMethod, which
 * finds a method declared on the inner object's own class and makes it accessible. If the lookup
 * fails, each forwarding call does nothing and callAssistant returns null.
 */
package com.galtenor.kxqp.bridge;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 游戏梯子管理类Application代理类
 */
public class ApplicationBridge {

    private static final String TAG = "a";
    private static ApplicationBridge instance = null;
    private Context context;
    private static Application application;

    /**
     * Creates the single bridge lazily under the class lock, so concurrent first calls get the
     * same object.
     */
    public static ApplicationBridge getInstance(){
        synchronized (ApplicationBridge.class){
            if (instance == null){
                instance = new ApplicationBridge();
                return instance;
            } else {
                return instance;
            }
        }
    }


    /**
     * The application argument is not used; only the inner object's onCreate runs, and nothing
     * happens if it could not be loaded.
     */
    public void onCreate(Application application) {
        Application appInner = getApplication();
        if (appInner != null) {
            appInner.onCreate();
        }
    }

    /**
     * Keeps the outer application as context, then passes the base context to the inner object's
     * protected attachBaseContext by reflection; any failure is printed and swallowed so the outer
     * app still attaches.
     */
    public void attachBaseContext(Application application, Context base) {
        this.context = application;
        Application appInner = getApplication();
        if (appInner != null) {
            try {
                invokeMethod(appInner, "attachBaseContext", new Class[]{Context.class}, new Object[]{base});
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed lookup leaves the field null, so the next call tries again.
     */
    private Application getApplication() {
        synchronized (ApplicationBridge.class) {
            if (application == null) {
                try {
                    application = (Application) Class.forName("com.galtenor.kxqp.platform.ApplicationProxy")
                            .getDeclaredMethod("getInstance").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return application;
        }
    }

    /**
     * getDeclaredMethod sees only methods declared on the runtime class itself, not inherited
     * ones, so the target must declare the method directly. A missing or inaccessible method
     * prints and returns null; an exception thrown by the target propagates as
     * InvocationTargetException.
     */
    private static Object invokeMethod(Object instance, String methodName, Class[] parameterTypes,
                                       Object[] parameters) throws InvocationTargetException {
        if(instance == null){
            return null;
        }
        Class clz = instance.getClass();
        try {
            Method method = clz.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method.invoke(instance, parameters);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * <p>调用梯子助手实现的功能（Application代理）</p>
     * @param context 上下文
     * @param code 功能码
     * @param params 功能入参
     * @return 功能出参
     */
    public Object callAssistant(Context context, int code, Object[] params) {
        Object result = null;
        Application appInner = getApplication();
        if (appInner != null) {
            try {
                // The int code is boxed for invoke. An exception from the inner implementation is
                // rethrown unchecked, unlike in attachBaseContext, while a missing method only
                // yields null.
                result = invokeMethod(appInner, "callAssistant",
                        new Class[]{Context.class, int.class, Object[].class}, new Object[]{context, code, params});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

}
