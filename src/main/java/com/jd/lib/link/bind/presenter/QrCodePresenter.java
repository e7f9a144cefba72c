/*
 * Turns QR input into something the QR view can show. bindProduct posts a product id with the
 * scanned string and hands back a parsed ProductModel. parseQrCode asks the server to interpret a
 * raw string, and extractQrData decodes certain URL payloads locally without the network. Both
 * network methods wrap the request in showLoading and hideLoading and report each failure path
 * through the view's error callbacks. Only bindProduct checks the view for null; parseQrCode calls
 * it directly.
 */
package com.jd.lib.link.bind.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.jd.lib.link.bind.view.QrCodeView;
import com.jd.lib.link.bind.model.ProductModel;
import com.jd.lib.link.http.HttpClient;
import com.jd.lib.link.http.ResponseHandler;
import com.jd.lib.link.log.Logger;
import com.jd.lib.link.utils.ApiUrls;
import com.jd.lib.link.utils.ResponseUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodePresenter {

    private QrCodeView view;

    public QrCodePresenter(QrCodeView view) {
        this.view = view;
    }

    /**
     * Sends product_uuid and qr_string as a JSON body. The returned result object is mapped with
     * Gson and tagged with the caller's productUuid before showProduct.
     */
    public void bindProduct(final String productUuid, String qrstr) {

        JSONObject requestParam = new JSONObject();
        try {
            requestParam.put("product_uuid", productUuid);
            requestParam.put("qr_string", qrstr);

        } catch (JSONException e) {
            // A failure here is only printed, and the request still goes out with whatever fields
            // were set.
            e.printStackTrace();
        }

        HttpClient.requestWithJson(ApiUrls.BIND_BY_QR, requestParam, new ResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                if (view != null) {
                    view.showLoading();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public boolean isActivityFinishing() {
                // A missing view or activity is also reported as finishing.
                return view == null || view.getActivity() == null ||  view.getActivity().isFinishing();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                Logger.debug("QRCodeHandlerActivity", response);
                if (view != null) {
                    if (ResponseUtils.isSuccess(view.getActivity(), response)) {
                        try {
                            JSONObject resultObj = new JSONObject(response).optJSONObject("result");
                            Gson gson = new Gson();
                            // If the response has no result object, resultObj is null and toString
                            // throws; the catch reports that through showError(null, e).
                            ProductModel productModel = gson.fromJson(resultObj.toString(), ProductModel.class);
                            if (productModel != null) {
                                // The product id comes from the request argument and overwrites
                                // whatever the response mapped into that field.
                                productModel.setProduct_uuid(productUuid);
                                view.showProduct(productModel);
                            } else {
                                view.showError(null, null);
                            }

                        } catch (Exception e) {
                            view.showError(null, e);
                        }
                    } else {
                        view.showError(null, null);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                Logger.debug("QRCodeHandlerActivity", "onFailure");
                if (view != null) {
                    view.showError(response, throwable);
                }
            }
        });
    }

    /**
     * 解析二维码
     */
    public String extractQrData(String codeUrl) {
        // Every case that does not decode returns an empty string, so callers test for emptiness
        // rather than null.
        String result = "";
        String[] strs = codeUrl.split("[?]");
        if (strs == null || strs.length == 0) return result;
        try {
            // Only the part after the first '?' is examined, and it must start with b= or d=.
            // Without a '?', strs has one element, strs[1] throws, and the catch leaves the result
            // empty.
            if (strs[1].startsWith("b=") || strs[1].startsWith("d=")) {
                // Drops the two-character prefix, URL-decodes the rest, then Base64-decodes it.
                // For 'x?b=ab%2Bc' the Base64 input is 'ab+c'. The bytes become a String in the
                // platform default charset.
                byte[] byteArr = android.util.Base64.decode(URLDecoder.decode(strs[1].substring(2)), android.util.Base64.DEFAULT);
                result = new String(byteArr);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return result;
    }

    // 解析输入的qrstr
    public void parseQrCode(String qrstr) {
        // Sends the raw string as the form field qrcode, and the server decides whether it carries
        // data.
        Logger.debug("parseQrCodeRemote", "qrString = " + qrstr);
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("qrcode", qrstr);
        HttpClient.requestWithMap(ApiUrls.PARSE_QR_CODE, bodyMap, new ResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                view.showLoading();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                view.hideLoading();
            }

            @Override
            public boolean isActivityFinishing() {
                return view.getActivity().isFinishing();
            }

            @Override
            public void onSuccess(int statusCode, Headers headers, String response) {
                Logger.debug("parseQrCodeRemote", "onSuccess = " + response);
                // 异常状态码处理
                String errorMsg = ResponseUtils.getMessage(view.getActivity(), response);
                // Any non-empty message in the response is treated as unrecognizable and ends
                // handling here, before the success check. A response with a message therefore
                // never reaches showQrData.
                if (errorMsg != null && !TextUtils.isEmpty(errorMsg)) {
                    view.showUnrecognized();
                    return;
                }
                if (ResponseUtils.isSuccess(view.getActivity(), response)) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getJSONObject throws when result is absent, which ends in showParseError
                        // rather than showUnrecognized.
                        JSONObject result = jsonObject.getJSONObject("result");
                        // 1表示解析后获得数据
                        int dataType = result.optInt("data_type");
                        // Example: result {data_type:1, data_value:V} calls showQrData(V). A
                        // data_type of 0 or 2, or a missing one (optInt gives 0), calls
                        // showUnrecognized.
                        if (dataType == 1) {
                            String dataValue = result.optString("data_value");
                            view.showQrData(dataValue);
                        } else {
                            view.showUnrecognized();
                        }
                    } catch (Exception ex) {
                        view.showParseError();
                    }
                } else {
                    view.showParseError();
                }
            }

            @Override
            public void onFailure(int statusCode, Headers headers, String response, Throwable throwable) {
                Logger.debug("parseQrCodeRemote", "onFailure = " + throwable);
                // Transport failures are reported the same way as malformed responses.
                view.showParseError();
            }
        });
    }

}
