/*
 * Stores a stroke as a list of Vector2 points with an integer id, and changes those points in
 * place by scaling, quarter-turn moves or per-axis factors. toString writes the id followed by
 * each point's text, separated by commas. parse reads an id followed by x,y number pairs.
 */
package co.fensanor.mg.shapes;

import co.fensanor.mg.geometry.Vector2;

import java.util.ArrayList;
import java.util.List;

public class Stroke
{
    List<Vector2> points = new ArrayList();
    int id;


    public Stroke(int id) {
        this.id = id;
    }


    /**
     * Copies each point, so scaling the copy leaves the source unchanged.
     */
    public Stroke(Stroke right) {
        id = right.id;
        for (Vector2 p : (List<Vector2>) right.points) {
            points.add(new Vector2(p));
        }        
    }

    public Stroke(List right, int id)
    {
        this.id = id;
        for (Vector2 p : (List<Vector2>) right) {
            points.add(new Vector2(p));
        }
    }


    public void scale(double factor)
    {
        for (Vector2 p : (List<Vector2>) points) {
            p.scale(factor);
        }
    } 
    /**
     * Each point turns about (0,0) and is then shifted by (x, y).
     */
    public void moveTo(double x, double y)
    {
        for (Vector2 p : (List<Vector2>) points) {
            p.rotateAround(Math.PI / 2, 0, 0);            
            p.translate(x, y);
        }
    }


    public void scaleX(double factor)
    {
        for (Vector2 p : (List<Vector2>) points) {
            p.coords[0] *= factor;
        }
    } 
    public void scaleY(double factor)
    {
        for (Vector2 p : (List<Vector2>) points) {
            p.coords[1] *= factor;
        }
    } 
    public String toString()
    {
        String result = Integer.toString(id);
        for (Vector2 p : (List<Vector2>) points) {
            result += "," + p;
        }
        return result;
    }

    /**
     * Needs at least four fields, so "7,1,2" returns null while "7,1,2,3,4" gives two points. A
     * trailing odd value is dropped, and a malformed number returns null.
     */
    public static Stroke parse(String data)
    {
        Stroke result = null;
        try {
            String [] elements = data.split(",");
            if (elements.length >= 4) {
                result = new Stroke(Integer.valueOf(elements[0]));
                int count = (elements.length - 1) / 2;
                int index = 1;
                for (int i = 0; i < count; ++i, index += 2) {
                    result.points.add(new Vector2(
                        Double.valueOf(elements[index]),
                        Double.valueOf(elements[index + 1])));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
