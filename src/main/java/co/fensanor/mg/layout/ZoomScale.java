/*
 * Holds a zoom scale and its inverse and converts lengths between model units and pixels. setScale
 * and zoomBy keep the scale between 0.05 and 0.5 times the card width. saveScale stores one
 * snapshot that restoreScale brings back.
 */
package co.fensanor.mg.layout;

import co.fensanor.mg.geometry.Vector2;

public class ZoomScale
{
    private double scale, scalePlus;
    private double scaleInverse, scalePlusInverse;
    
    private double maxScale, minScale;
    
    /**
     * The starting scale is not clamped. For example, cardWidth 200 gives a range of 10 to 100,
     * while a starting scale of 150 is kept as 150.
     */
    public ZoomScale( double scale, double cardWidth )
    {
        this.scale = scale;
        this.scaleInverse = 1. / this.scale;
        
        maxScale = .5 * cardWidth;
        minScale = .05 * cardWidth;
        
        scalePlus = 0.;
        scalePlusInverse = 0.;
    }
    
    private double clamp( double scale )
    {
        if( scale < minScale )
        {
            scale = minScale;
        }
        else if( scale > maxScale )
        {
            scale = maxScale;
        }
        return( scale );
    }
    
    /**
     * The saved values are kept until the next saveScale; restoreScale does not clear them.
     */
    public void saveScale()
    {
        scalePlus = this.scale;
        scalePlusInverse = this.scaleInverse;        
    }
    
    public void setScale( double model )
    {
        scale = clamp( model );
        scaleInverse = 1. / scale;
    }
    
    /**
     * Scales pt in place by the inverse, which turns pixel lengths into model units.
     */
    public void applyTo( final Vector2 pt )
    {
        pt.scale( scaleInverse );
    }
    
    /**
     * Returns the factor actually applied after clamping. For example, scale 80 with mag 2 and a
     * maximum of 100 is clamped to 100 and returns 1.25.
     */
    public double zoomBy( final double mag )
    {
        double oldScale = scale;
        
        setScale( scale * mag );
        
        return( scale / oldScale );
    }
    
    public void restoreScale()
    {
        // A scalePlus of 0 means saveScale has not run yet, so nothing is restored.
        if( scalePlus != 0. )
        {
            scale = scalePlus;
            scaleInverse = scalePlusInverse;
        }
    }
    
    public double toScale( double model )
    {
        return( model * scaleInverse );
    }
    
    public double toPixels( double model )
    {
        return( model * scale );
    }
}
