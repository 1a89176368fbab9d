/**
 * Counts down a number of fixed periods, then marks itself finished. Drawing delegates to Renderer
 * using the stored sprite and animation.
 */
public final class TimedSprite{
	private int spriteId,animId,alpha,stepsLeft,period,steps;
	int elapsed;
	boolean active,finished;
	int tag;
	private boolean background,mirrored;
	private int phase;

	/**
	 * Starts active with a single step. Call start to set the sprite, period and step count
	 * actually used.
	 */
	public TimedSprite(int spriteId, int animId, int period, int repeat, boolean background){
		this.finished=false;
		this.active=true;
		this.elapsed=0;
		this.spriteId=50;
		this.animId=0;
		this.phase=0;
		this.mirrored=false;
		this.alpha=-1;
		this.period=period;
		this.steps=1;
		if(this.steps==0)this.steps=1;
		this.tag=-1;
		this.stepsLeft=this.steps;
		this.background=false;
	}

	/**
	 * steps is the number of periods to run, and stepsLeft counts down from it. Zero is raised to
	 * 1 so the sprite still ends after one period. A value of -1 never finishes.
	 */
	public void start(int spriteId,int animId,int period,int steps){
		this.finished=false;
		this.spriteId=spriteId;
		this.animId=animId;
		this.elapsed=0;
		this.period=period;
		this.steps=steps;
		this.active=true;
		if(this.steps==0)
			this.steps=1;
		this.tag=-1;
		this.stepsLeft=this.steps;
	}

	/**
	 * Consumes at most one period per call, and only once elapsed is strictly greater than period.
	 * A large delta leaves the rest in elapsed for later calls. Example: period 1000, steps 2. The
	 * first overflow takes stepsLeft to 1, and the next one finishes.
	 */
	public void advance(int delta){
		if(this.finished)return;
		this.elapsed+=delta;
		if(this.elapsed>this.period&&this.stepsLeft>1){
			this.elapsed-= this.period;
			this.stepsLeft--;
		}
		else
			if(this.elapsed>this.period&&this.stepsLeft==1)
				finish();
			else if(this.elapsed>this.period&&this.stepsLeft==-1)
				this.elapsed-= this.period;
	}

	public void draw(final int x,final int y,final int scale,final int flags){
		if(this.finished)return;
		Renderer.setState(0, false, this.alpha);
		Renderer.drawByRatio(this.spriteId,this.animId,scale,x,y,flags,this.elapsed,this.period,this.background,false);
		Renderer.reset();
	}

	public void finish(){
		this.finished=true;
		this.elapsed=0;
	}

	/**
	 * Keeps the sprite and period from the last start and rewinds to the full step count.
	 */
	public void restart(){
		this.finished=false;
		elapsed=0;
		stepsLeft=steps;
	}

	/**
	 * Idle form: it is inactive and already finished, so advance and draw do nothing until start
	 * is called.
	 */
	public TimedSprite(boolean idle){
		this.active=false;
		this.elapsed=0;
		this.finished=true;

		this.phase=0;
		this.alpha=-1;
		this.spriteId=this.animId=-1;
		this.stepsLeft=0;
		this.period=0;
		this.tag=-1;
		this.background=this.mirrored=false;
	}

	/**
	 * Clears the tag so SkillManager.tickTimers no longer links this sprite to a timer entry.
	 */
	public void deactivate(){
		this.active=false;
		this.tag=-1;
	}
}
