package com.valtavel.goframe.youtu.api;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

/**
 * Stand-in for the maker's OCR client, which cannot be had: posts {"image": base64} as JSON to the
 * given URL and reads the JSON reply into the given class.
 */
public final class YoutuApi {

    private YoutuApi() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static <T> T doOcrByBase64(String url, String base64, Class<T> clazz) {
        String resp = HttpUtil.post(url, JSON.toJSONString(Collections.singletonMap("image", base64)));
        return JSON.parseObject(resp, clazz);
    }
}
