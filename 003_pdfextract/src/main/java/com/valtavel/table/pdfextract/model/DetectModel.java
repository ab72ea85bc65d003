/*
 * Bundles the extractor, total page count and page selection that TableExtract passes to the
 * detect service in one object. Every field has a setter, and the constructor stores the given
 * list reference as is, so later changes to that list show through getPages.
 */
package com.valtavel.table.pdfextract.model;

import java.util.List;

import technology.tabula.ObjectExtractor;

public class DetectModel  {

    private ObjectExtractor extractor;
    private int totalPage;
    private List<Integer> pages;

    public DetectModel(ObjectExtractor objectExtractor, int totalPages, List<Integer> pages) {
        this.extractor = objectExtractor;
        this.totalPage = totalPages;
        this.pages = pages;
    }

    public ObjectExtractor getExtractor() {
        return extractor;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public List<Integer> getPages() {
        return pages;
    }

    public void setExtractor(ObjectExtractor extractor) {
        this.extractor = extractor;
    }

    public void setPages(List<Integer> pages) {
        this.pages = pages;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
