/*
 * Shorthand factories for tabula Rulings, built from two endpoints or from a box; the double
 * overloads narrow every value to float first.
 */
package com.valtavel.table.engine.pdf.common.util;

import java.awt.geom.Point2D;

import technology.tabula.Ruling;

public class RulingUtils {
    public static Ruling rulingByPoint(float x1, float y1, float x2, float y2) {
        return new Ruling(new Point2D.Float(x1, y1), new Point2D.Float(x2, y2));
    }

    /**
     * The arguments reach Ruling's constructor unchanged, in top, left, width, height order.
     */
    public static Ruling newRulingByRect(float top, float left, float width, float height) {
        return new Ruling(top, left, width, height);
    }

    public static Ruling rulingByPoint(double x1, double y1, double x2, double y2) {
        return new Ruling(new Point2D.Float((float) x1, (float) y1), new Point2D.Float((float) x2, (float) y2));
    }

    public static Ruling newRulingByRect(double top, double left, float width, float height) {
        return new Ruling((float) top, (float) left, width, height);
    }

}
