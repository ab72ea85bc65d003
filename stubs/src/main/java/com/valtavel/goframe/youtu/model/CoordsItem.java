package com.valtavel.goframe.youtu.model;

import lombok.Data;

/**
 * Stand-in for the maker's OCR client model of the same name, which cannot be had.
 */
@Data
public class CoordsItem {
    private int x;
    private int y;
    private int width;
    private int height;
}
