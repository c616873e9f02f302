/*
 * Tracks one touch: down() records the start and whether the list was at its top, move() decides
 * on a pull, and release() reports whether to refresh.
 */
package com.garnotia.mikrotik;

/** Small state machine that separates a deliberate top pull from normal scrolling. */
final class PullGesture {
    boolean eligible, pulling;
    float x, y;
    final float slop, threshold;

    PullGesture(float slop, float threshold){ this.slop = slop; this.threshold = threshold; }

    void down(float downX, float downY, boolean atScrollTop){ x=downX; y=downY; eligible=atScrollTop; pulling=false; }

    boolean move(float moveX, float moveY){
        if(pulling) return true;
        if(!eligible) return false;
        float downward=moveY-y, lateral=Math.abs(moveX-x);
        // With slop 10, moving down 15 and sideways 8 starts a pull. Moving sideways 21 or up 11
        // first ends eligibility.
        if(downward>slop && downward>lateral*1.25f) pulling=true;
        else if(lateral>slop*2f || downward<-slop) eligible=false;
        return pulling;
    }

    float fraction(float moveY){ return Math.max(0, Math.min(2.5f, (moveY-y)/threshold)); }

    boolean release(float upY, boolean cancelled){
        boolean refresh=pulling && eligible && !cancelled && upY-y>=threshold;
        cancel();
        return refresh;
    }

    void cancel(){ eligible=false; pulling=false; }
}
