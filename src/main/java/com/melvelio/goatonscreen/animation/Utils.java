/*
 * Returns six fixed width-by-height pairs in ascending size. Each call builds a new mutable list,
 * so a caller can change it without affecting other calls.
 */
package com.melvelio.goatonscreen.animation;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    public static List<CustomSnakeDimension>  getAllDimesion(){
        List<CustomSnakeDimension> list = new ArrayList<>();
        list.add(new CustomSnakeDimension(1067,500));
        list.add(new CustomSnakeDimension(1067,600));
        list.add(new CustomSnakeDimension(1422,700));
        list.add(new CustomSnakeDimension(1422,800));
        list.add(new CustomSnakeDimension(1778,1000));
        list.add(new CustomSnakeDimension(1920,1080));
        return list;
    }
}
