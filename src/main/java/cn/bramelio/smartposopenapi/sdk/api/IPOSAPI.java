package cn.bramelio.smartposopenapi.sdk.api;

/**
 * Obtain instances through IPSmartPosAPIFactory; replies arrive through the handler set with
 * setCallBack.
 */
public interface IPOSAPI {
    /**
     * 注册应用，与 Open API的服务对端进行连接。
     */
    void registerApp();
    /**
     * 检测现在收银台是否安装。
     */
    boolean isIPaySmartPosInstalled();

    /**
     * 检测现在收银台是否支持API。
     */
    boolean isIPaySmartPosSupportAPI();

    /**
     * 获取现在收银台支持API级别
     *
     * @return API级别
     */
    int getIPaySmartPosAPI();

    /**
     * 获取插件的版本号
     */
    String getPluginVersion();
    /**
     * 发送支付请求。
     */
    void sendReq(String requestJsonStr);

    /**
     * 设置响应报文监听
     */
    void setCallBack(ISmartPosEventHandler handler);

    /**
     * Unbinds the cash-register service and drops the held context.
     */
    void onDestroy();
}
