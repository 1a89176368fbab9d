/**
 * Runs a sprite animation for a count of fixed-length steps and then stops drawing it. start sets
 * the sprite, sequence, step length and count, and marks the timer active and unfinished. advance
 * adds time to elapsed and, on each call, uses up at most one step once elapsed is strictly above
 * threshold; a count of -1 cycles without end. draw passes elapsed and threshold to
 * Effects.playAnimationAlpha between setRenderState and reset, and it returns early once finished,
 * as advance does. finish clears finished and rewinds elapsed and stepsLeft to the last stepCount,
 * keeping the sprite. The one-argument constructor builds a timer that is already finished, so it
 * does nothing until start runs. Example: with threshold 1000 and count 2, the first overflow
 * leaves one step, and the next one finishes and zeroes elapsed.
 */
public final class ActionTimer{
    private int elapsed,threshold,stepsLeft,stepCount;
    private boolean background;
    boolean active,finished;
    int palette,spriteId,sequenceId;
    private int alpha;
    private boolean paused;

    /**
     * Starts inactive and unfinished with one step. Call start to set the actual sprite, threshold
     * and stepCount.
     */
    public ActionTimer(int spriteId, int sequenceId, int threshold, int stepCount, boolean active){
        this.active=finished=false;
        this.elapsed=0;
        this.spriteId=spriteId;
        this.sequenceId=2;
        this.alpha=-1;
        this.threshold=threshold;
        this.stepCount=1;
        if(this.stepCount==0)this.stepCount=1;
        this.stepsLeft=this.stepCount;
        background=false;
    }

    /**
     * stepCount is the number of steps. Zero is raised to 1 so the timer still ends, and -1
     * repeats forever.
     */
    public void start(int spriteId, int sequenceId, int threshold, int stepCount){
        this.finished=false;
        this.active=true;
        this.spriteId=spriteId;
        this.sequenceId=sequenceId;
        this.elapsed=0;
        this.threshold=threshold;
        this.stepCount=stepCount;
        if(this.stepCount==0)this.stepCount=1;
        this.stepsLeft=this.stepCount;
    }

    public void advance(int delta){
    	if(this.finished)return;
        this.elapsed+=delta;
        if(this.elapsed>this.threshold&&this.stepsLeft>1){
            this.elapsed-= this.threshold;
            this.stepsLeft--;
        }
        else if(this.elapsed>this.threshold&&this.stepsLeft==1){
            this.finished=true;
            this.elapsed=0;
        }
        else if(this.elapsed>this.threshold&&this.stepsLeft==-1)
            this.elapsed-= this.threshold;
    }

    public void draw(final int x,final int y,final int scale,final int flags){
        if(this.finished)return;
        Effects.setRenderState(this.palette,false,alpha);
        Effects.playAnimationAlpha(this.spriteId, this.sequenceId, scale, x, y, flags, this.elapsed, this.threshold,this.background, false,255);
        Effects.reset();
    }

    public void finish(){
        this.finished=false;
        this.elapsed=0;
        this.stepsLeft=stepCount;
    }
    
    public ActionTimer(final boolean idle){
        this.active=false;
        this.elapsed=0;
        this.finished=true;
        this.spriteId=this.sequenceId=-1;
        this.palette=0;
        this.alpha=-1;
        this.threshold=0;
        this.stepsLeft=0;
        this.background=this.paused=false;
    }
}
