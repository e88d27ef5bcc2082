/*
 * Holds one FUN call and can write it back in its text form. toString starts with
 * F(component;service;function), then adds each of the six objects that has any non-empty part,
 * under its 1-based position, then P(..) and INPUT(..) only when they are non-empty.
 */
package com.telbetix.kokos.model;

/**
 * A FUN: F(component;service;function) with up to six objects 1(T;P;K)..6(T;P;K), P(..) and INPUT(..).
 */
public class Fun {
    private String component;
    private String service;
    private String function;
    private FunObject obj1 = new FunObject();
    private FunObject obj2 = new FunObject();
    private FunObject obj3 = new FunObject();
    private FunObject obj4 = new FunObject();
    private FunObject obj5 = new FunObject();
    private FunObject obj6 = new FunObject();
    /**
     * The empty defaults let toString call isEmpty on p and INPUT directly; a null here would make
     * toString throw.
     */
    private String p = "";
    private String INPUT = "";

    public String getComponent() {
        return component;
    }

    public String getService() {
        return service;
    }

    public String getFunction() {
        return function;
    }

    public FunObject getObj1() {
        return obj1;
    }

    public FunObject getObj2() {
        return obj2;
    }

    public FunObject getObj3() {
        return obj3;
    }

    public FunObject getObj4() {
        return obj4;
    }

    public FunObject getObj5() {
        return obj5;
    }

    public FunObject getObj6() {
        return obj6;
    }

    public String getP() {
        return p;
    }

    public String getINPUT() {
        return INPUT;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("F(" + component + ";" + service + ";" + function + ")");
        FunObject[] objs = {obj1, obj2, obj3, obj4, obj5, obj6};
        for (int i = 0; i < objs.length; i++) {
            // An object is skipped only when t, p and k are all empty; for example t "CN", p ""
            // and k "ABC" gives " 1(CN;;ABC)".
            if (!(objs[i].t + objs[i].p + objs[i].k).isEmpty()) {
                sb.append(" ").append(i + 1).append("(").append(objs[i].t).append(";").append(objs[i].p).append(";").append(objs[i].k).append(")");
            }
        }
        if (!p.isEmpty()) {
            sb.append(" P(").append(p).append(")");
        }
        if (!INPUT.isEmpty()) {
            sb.append(" INPUT(").append(INPUT).append(")");
        }
        return sb.toString();
    }

    public static class FunObject {
        private String t = "";
        private String p = "";
        private String k = "";

        public String getT() {
            return t;
        }

        public String getP() {
            return p;
        }

        public String getK() {
            return k;
        }
    }
}
