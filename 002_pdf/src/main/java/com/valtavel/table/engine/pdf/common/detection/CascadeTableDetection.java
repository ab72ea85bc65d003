/*
 * Sends an image of a page to a remote table-detection service and maps the JSON reply to a
 * TableDetectModel. The page is rendered as RGB, Base64-encoded and posted as a JSON object with
 * one image key; setDetectServer must be called before detect.
 */
package com.valtavel.table.engine.pdf.common.detection;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableMap;
import com.valtavel.table.base.util.ImageUtil;
import com.valtavel.table.engine.pdf.v1.util.Utils;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.rendering.ImageType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import technology.tabula.Page;

public class CascadeTableDetection {

	private static final Logger log = LoggerFactory.getLogger(CascadeTableDetection.class);

	/**
	 * Endpoint for the POST; it has no default and is set only through setDetectServer.
	 */
	private String detectServer;

	public TableDetectModel detect(Page page,int scale) throws IOException {
		// Passes 72*scale to the renderer, so scale 2 gives 144.
		BufferedImage image = Utils.pageConvertToImage(page.getPDPage(),72*scale, ImageType.RGB);
		String base64 = ImageUtil.imageToBase64(image);

		ImmutableMap<String, String> params = ImmutableMap.of("image", base64);
		String resp = HttpUtil.post(detectServer, JSON.toJSONString(params));

		return JSON.parseObject(resp, TableDetectModel.class);
	}

	public void setDetectServer(String detectServer) {
		this.detectServer = detectServer;
	}
}
