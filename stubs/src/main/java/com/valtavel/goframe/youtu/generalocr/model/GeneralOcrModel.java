package com.valtavel.goframe.youtu.generalocr.model;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's OCR client model of the same name, which cannot be had.
 */
@Data
public class GeneralOcrModel {
    private String errormsg;
    private List<ItemsItem> items;
}
