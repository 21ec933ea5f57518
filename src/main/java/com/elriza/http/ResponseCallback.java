package com.elriza.http;

import a.ad;
import a.e;
import a.f;

import java.io.IOException;

/**
 * 请求回调.<br/>
 */
public abstract class ResponseCallback implements f
{
	/**
     * 开始回调.<br/>
     */
    public void onStart() {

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
	@Override
    public abstract void a(e call, ad response) throws IOException;

    /**
     * 失败回调.<br/>
     */
	@Override
    public abstract void a(e call, IOException e);
}
