/*
 * Span marks the text index range [start, end) with a size ratio. fillGaps turns a list of spans
 * into one that covers 0 to length, giving each uncovered stretch a 0.12 span.
 */
package co.fensanor.mg.shapes;

import java.util.ArrayList;
import java.util.Collections;

public class Span {
    public int start;
    public int end;
    public float ratio;
    
    public Span(int s, int e, float r) {
        start = s;
        end   = e;
        ratio = r;
    }
    
    public Span(Span s) {
        start = s.start;
        end   = s.end;
        ratio = s.ratio;
    }
    
    /**
     * Sorts the caller's list in place, then adds gap spans; e.g. [2,5) and [8,10) with length 12
     * gain [0,2), [5,8) and [10,12). An empty list throws at spans.get.
     */
    public static ArrayList  fillGaps(ArrayList spans, int length) {
        sortByStart(spans);
        
        ArrayList  newSpans = new ArrayList(spans);
        int  prevEnd = 0;
        for (Span span : (ArrayList<Span>) spans) {
            if (span.start > prevEnd) {
                newSpans.add(new Span(prevEnd, span.start,
                        0.12F));
            }

            prevEnd = span.end;
        }

        if (((Span)spans.get(spans.size() - 1)).end < length) {
            newSpans.add(new Span(((Span)spans.get(spans.size() - 1)).end, length,
                    0.12F));
        }
        
        sortByStart(newSpans);

        return newSpans;
    }

    private static void  sortByStart(ArrayList  spans) {

        Collections.sort(spans, new SpanComparator());
    }

    @Override
    public String toString() {
        return new StringBuilder().append(start).append(",").append(end)
            .append(",").append(ratio).toString();
    }
}
