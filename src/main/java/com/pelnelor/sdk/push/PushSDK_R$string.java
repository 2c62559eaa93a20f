package com.pelnelor.sdk.push;

/**
 * The ids of the SDK's strings; the embedding app overrides their values.
 */
public final class PushSDK_R$string {

    public static int sdk_appid() {
        return R.string.sdk_appid;
    }

    public static int sdk_appkey() {
        return R.string.sdk_appkey;
    }

    public static int sdk_app_domain() {
        return R.string.sdk_app_domain;
    }

    public static int sdk_scheme() {
        return R.string.sdk_scheme;
    }

    public static int permission_client() {
        return R.string.permission_client;
    }

    public static int permission_service() {
        return R.string.permission_service;
    }

    public static int permission_vote() {
        return R.string.permission_vote;
    }

    public static int action_opensdk_consult() {
        return R.string.action_opensdk_consult;
    }

    public static int action_opensdk_vote() {
        return R.string.action_opensdk_vote;
    }
}
