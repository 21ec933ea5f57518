/*
 * Base for callbacks that receive a decoded object; the target type comes from the subclass's
 * generic argument.
 */
package com.elriza.http;

import okhttp3.Call;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 泛型类型回调.<br/>
 */
public abstract class TypeCallback<T> {
    /**
     * 开始回调.<br/>
     */
    public void onStart()
    {
        
    }

    /**
     * 结束回调.<br/>
     */
    public void onFinish()
    {

    }

    /**
     * 成功回调.<br/>
     */
    public abstract void onSuccess(Call call,T result) throws IOException;

    /**
     * 失败回调.<br/>
     */
    public abstract void onFailure(Call call, Exception e);

    Type getType()
    {
        // Reads the type argument of the subclass declaration: new TypeCallback<List<Foo>>(){}
        // yields List<Foo>. A subclass without a type argument makes the ParameterizedType cast
        // throw ClassCastException.
        Type superClass = getClass().getGenericSuperclass();
        Type type = ((ParameterizedType) superClass).getActualTypeArguments()[0];

        if (!(type instanceof Class)) {
            // Non-Class types such as parameterized types are converted into Gson's own equivalent
            // form before Gson uses them.
            type = com.google.gson.internal.$Gson$Types.canonicalize(type);
        }

        return type;
    }
}
