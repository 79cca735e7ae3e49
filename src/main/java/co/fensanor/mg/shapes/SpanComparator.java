/*
 * Orders spans by start alone; equal starts compare as 0, so a stable sort keeps their order.
 */
package co.fensanor.mg.shapes;

import java.util.Comparator;

class SpanComparator implements Comparator {
    public int  compareSpans(Span s1, Span s2) {
        return s1.start < s2.start ? -1 : s1.start == s2.start ? 0 : 1;
    }
    
    @Override
    public int  compare(Object o1, Object o2) {

        return compareSpans((Span)o1, (Span)o2);
    }
}
