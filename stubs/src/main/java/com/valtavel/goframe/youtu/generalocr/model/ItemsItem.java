package com.valtavel.goframe.youtu.generalocr.model;

import com.valtavel.goframe.youtu.model.CoordsItem;
import com.valtavel.goframe.youtu.model.WordsItem;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's OCR client model of the same name, which cannot be had.
 */
@Data
public class ItemsItem {
    private List<WordsItem> words;
    private List<CoordsItem> coords;
}
