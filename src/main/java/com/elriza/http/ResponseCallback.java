package com.elriza.http;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

/**
 * 请求回调.<br/>
 */
public abstract class ResponseCallback implements Callback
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
    public abstract void onResponse(Call call, Response response) throws IOException;

    /**
     * 失败回调.<br/>
     */
	@Override
    public abstract void onFailure(Call call, IOException e);
}
