/*
 * Turns detected regions, keyed by page, into CoordSpec objects and puts them in reading order.
 */
package com.valtavel.table.engine.pdf.v1.util;

import com.valtavel.table.engine.pdf.v1.model.CoordSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CoordSpecUtil {
    /**
     * Each double[] is read as x, y, width and height, and the right and bottom edges are derived
     * from them. For example, [10, 20, 30, 5] gives x2 40 and y2 25. Pages with empty lists are
     * skipped.
     */
    public static List<CoordSpec> getCoordSpecs(Map<Integer, List<double[]>> detectInfo){
        List<CoordSpec> coordSpecs = new ArrayList<>();
        Set<Integer> integers = detectInfo.keySet();
        int i = 0;
        for(Integer key : integers){
            List<double[]> doubles = detectInfo.get(key);
            if(doubles.isEmpty())
                continue;
            for(double [] val:doubles){
                CoordSpec spec=new CoordSpec();
                spec.x1 = (float) val[0];
                spec.y1 = (float) val[1];
                spec.width = (float) val[2];
                spec.height = (float) val[3];
                spec.x2 = spec.x1+spec.width;
                spec.y2 = spec.height+spec.y1;
                spec.specIndex = i++;
                spec.setPage(key);
                coordSpecs.add(spec);
            }
        }
        // Regions sort by page, then by top y within a page. specIndex is then renumbered from 0
        // in this order, so the indexes assigned during creation, which follow the map's iteration
        // order, are replaced.
        coordSpecs.sort((o1,o2)->{
            if(o1.getPage().intValue() == o2.getPage().intValue())
                return Double.compare(o1.y1, o2.y1);
            else
                return Integer.compare(o1.getPage(),o2.getPage());
        });
        for (int j = 0; j < coordSpecs.size(); j++) { //reset index order
            CoordSpec coordSpec = coordSpecs.get(j);
            coordSpec.specIndex = j;
        }
        return coordSpecs;
    }

    private CoordSpecUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
