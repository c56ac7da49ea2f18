package com.alvolor.unityplugins.AndroidJavaProxyCrash;

//Script usage sample
public interface MyCallback{
    /**
     * The method that Unity implements on its side through a proxy.
     */
    void Foo();
}
