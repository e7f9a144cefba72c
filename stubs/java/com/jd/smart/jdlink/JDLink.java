/*
 * Stand-in for the config SDK's native provisioning and discovery core (a native library that is
 * not available here). One instance, reached as getInstance() or a().
 */
package com.jd.smart.jdlink;

public class JDLink {

    private static final JDLink INSTANCE = new JDLink();

    public static JDLink getInstance() {
        return INSTANCE;
    }

    public static JDLink a() {
        return INSTANCE;
    }

    public String Version() {
        return "stand-in 1.0";
    }
}
