/*
 * Turns a numeric rating into five star drawable IDs, left to right, for display. Whole numbers
 * from 0 to 4 light that many stars. A score strictly between two whole numbers lights the lower
 * count and adds one half star. The remaining positions are gray.
 */
package com.sydenex.sjtravel.util;

import com.sydenex.sjtravel.R;

import java.util.ArrayList;

public class Starhandler {
    /**
     * score must be non-null, because comparing it unboxes the Double. The list always has five
     * entries. Worked case: 3.5 fails the ==3 test and passes 3 < 3.5 < 4, giving active, active,
     * active, half, gray.
     */
    public static ArrayList<Integer> getStar(Double score) {
        ArrayList<Integer> arrayList=new ArrayList<Integer>();
        // This is an exact equality test on a double, so 0.0 and -0.0 match here, while a small
        // positive value such as 0.01 goes to the half-star branch.
        if (score == 0){
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score>0 && score < 1) {
            arrayList.add(R.drawable.star_half);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score ==1) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score>1 && score < 2) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_half);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score ==2) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score>2 && score < 3) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_half);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score ==3) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_gray);
            arrayList.add(R.drawable.star_gray);
        } else if (score>3 && score < 4) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_half);
            arrayList.add(R.drawable.star_gray);
        } else if (score ==4) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_gray);
        } else if (score>4 && score < 5) {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_half);
        } else  {
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
            arrayList.add(R.drawable.star_avtive);
        }
        return arrayList;
    }
}
