/**
 * Holds shared race effect state in static fields: a pool of 40 TimedSprites with four ints of
 * draw data each, six named TimedSprites, and five on-screen marker slots. init must run before
 * the slot methods and findIdleTimer, which index slots and timers without null checks. tickTimers
 * advances the pool timers and retires finished ones, removing their effectRecords blocks, while
 * setTimer queues one draw that updateTimers performs. checkSpawn can call Actor.spawnShot and
 * place a marker through findFreeSlot and addSlot, and bobMarkers and render animate and draw the
 * markers. projectPoint maps a track point to a screen x, y and scale, and releaseAll drops the
 * timers and their animations.
 */
final class SkillManager{
    static TimedSprite bottomTimer,centerTimer,topTimer,leftTimer,rightTimer,extraTimer;
    static TimedSprite[] timers;
    /**
     * Four ints per pool timer, starting at index i << 2: x, y, scale, and a draw-request flag
     * that updateTimers clears.
     */
    private static int[] timerData;
    /**
     * Five markers of four ints each: a busy flag (1), a type (0 draws frame 19, anything else
     * frame 20), an x offset in pixels from player.drawX, and y.
     */
    private static int[][] slots;
    /**
     * With screenHeight 240, markers rest at y 220 and bob up to 215.
     */
    private static int markerY=GameConfig.screenHeight-20,markerUpY=markerY-5;
    private static long lastCheck;

    /**
     * Each named timer is given its fixed sprite and animation. The pool is prepared and all five
     * marker slots start empty.
     */
    static void init(){
        leftTimer=new TimedSprite(false);
        rightTimer=new TimedSprite(false);
        leftTimer.start(26,0,2000,-1);
        rightTimer.start(24,0,2000,1);
        topTimer=new TimedSprite(false);
        centerTimer=new TimedSprite(false);
        topTimer.start(29,0,1000,-1);
        centerTimer.start(29,3,1000,1);
        bottomTimer=new TimedSprite(false);
        bottomTimer.start(29,0x1,1000,-1);
        extraTimer=new TimedSprite(false);
        extraTimer.start(30,0x7,1000,-1);
        // On a second init, ensureTimers rewinds the existing pool rather than building a new one.
        ensureTimers();
        slots=new int[5][4];
    }

    static void markTime(){
        lastCheck=System.currentTimeMillis();
    }

    // Every 15 seconds, either spawns a new racer next to the player or revives one further ahead
    static void checkSpawn(){
        // The tutorial (mode 6) never spawns.
        if(Game.gameMode==6)return;
        // Any call that fails one of these conditions resets lastCheck below, so the 15 s only
        // count while every call meets them. Example: with 8 actors, place must be 0 to 3.
        if(Game.player.place<(Game.actors.length>>1)&&!Game.raceFinished&&Game.player.lap!=Game.lapCount&&Game.frameTick2==42)
            if(System.currentTimeMillis()-lastCheck>15000){
                final boolean spawnNew=(GameCanvas.randomRange(0,10)>6);
                final byte spawnType=(byte)(spawnNew?3:0);
                final int targetIndex=GameCanvas.randomRange(Game.player.place+1,Game.actors.length);
                Actor racer;
                if(spawnType==3){
                    (racer=Actor.spawnShot(spawnType,Game.findActorById(Game.player.place+1),(byte)0,false)).targetId=Game.player.kind;
                    racer.lastMove=findFreeSlot();
                    addSlot(racer.lastMove,racer.lateralOffset-Game.player.lateralOffset,1);
                }
                else if((racer=Game.findActorById(targetIndex))==null||!racer.active)return;
                else
                    Actor.spawnShot(spawnType,racer,(byte)0,false);
                lastCheck=System.currentTimeMillis();
            }
            else;
        else
            lastCheck=System.currentTimeMillis();
    }

    /**
     * Returns the first slot whose flag is not 1. When all five are busy it returns 0, and addSlot
     * then overwrites slot 0.
     */
    static int findFreeSlot(){
        for(int i=0;i<slots.length;i++)
            if(slots[i][0]!=1)
                return i;
        return 0;
    }

    static void addSlot(int slot,int offset,int type){
        // Converts a fixed-point lateral gap to pixels: 1024 * 320 >> 12 = 80. A negative gap
        // shifts arithmetically and stays negative.
        offset=offset*GameConfig.screenWidth>>GameConfig.fixedShift;
        slots[slot][0]=1;
        slots[slot][1]=type;
        slots[slot][2]=offset;
        slots[slot][3]=markerY;
    }

    static void setSlotOffset(int slot,int offset){
        offset=offset*GameConfig.screenWidth>>GameConfig.fixedShift;
        slots[slot][2]=offset;
    }

    /**
     * Each call swaps a busy marker between markerY and markerUpY, so repeated calls make it bob
     * by 5 pixels.
     */
    static void bobMarkers(){
        for(int i=0;i<slots.length;i++)
            if(slots[i][0]==1)
                slots[i][3]=(slots[i][3]==markerY?markerUpY:markerY);
    }

    static void clearSlot(int slot){
        // Only the flag is cleared; the type and position stay until addSlot overwrites them.
        slots[slot][0]=0;
    }
    
    static void render(){
        for(int i=0;i<slots.length;i++)
            if(slots[i][0]==1)
                Game.sprites[25].drawFrame(GameCanvas.currentGraphics,(slots[i][1]==0?19:20),slots[i][2]+Game.player.drawX,slots[i][3],0,0,0);
    }

    static void releaseAll(){
        // The six sprite and animation pairs released here are the ones init starts on the named
        // timers. Setting timers to null makes the next ensureTimers build a fresh pool.
        Game.release();
        Effects.releaseSequence(24,0);
        Renderer.unloadAnimation(26,0);
        Renderer.unloadAnimation(29,3);
        Renderer.unloadAnimation(29,0);
        Renderer.unloadAnimation(29,1);
        Renderer.unloadAnimation(30,7);
        if(timers!=null){
            for(int i=0;i<timers.length;++i)
                timers[i]=null;
        }
        timers=null;
        leftTimer=rightTimer=topTimer=bottomTimer=centerTimer=extraTimer=null;
    }

    static void ensureTimers(){
        if(timers==null){
            timers=new TimedSprite[40];
            timerData=new int[160];
            for(int i=0;i<timers.length;++i)
                timers[i]=new TimedSprite(false);
        }else{
            // The pool is reused: each timer is finished and deactivated and every data int is
            // zeroed, so no queued draw or tag survives.
            for(int i=0;i<timers.length;++i){
                timers[i].finish();
                timers[i].deactivate();
            }
            for(int i=0;i<timerData.length;i++)
                timerData[i]=0;
        }
    }

    static void setTimer(int slot,int x,int y,int scale,int frameIndex){
        // Example: slot 3 writes indices 12 to 15.
        timerData[slot<<2]=x;
        timerData[(slot<<2)+1]=y;
        timerData[(slot<<2)+2]=scale;
        timerData[(slot<<2)+3]=1;
    }

    static void updateTimers(){
        if(timers!=null){
            for(int i=0;i<timers.length;++i)
                if(timers[i]!=null){
                    // A finished timer drops its pending draw. An unfinished one draws once per
                    // setTimer call and then clears the request, so it must be queued again before
                    // each updateTimers call that should show it.
                    if(timers[i].finished)
                        timerData[(i<<2)+3]=0;
                    else if(timerData[(i<<2)+3]==1){
                        timers[i].draw(timerData[i<<2],timerData[(i<<2)+1],timerData[(i<<2)+2],0);
                        timerData[(i<<2)+3]=0;
                    }
                }
        }
    }

    /**
     * Finished but still active timers are collected and deactivated. For each one, its 4-wide
     * block is removed from Game.effectRecords, and every higher tag, the collected ones too, shifts down
     * by 4 so the tags keep pointing at the right entries.
     */
    static void tickTimers(int delta){
        if(timers!=null){
            int[] expired=null;
            for(int i=0;i<timers.length;++i)
                if(timers[i]!=null&&timers[i].active){
                    // A timer that finishes inside advance is only collected on the next call,
                    // because the finished check and advance sit in separate branches.
                    if(!timers[i].finished)
                        timers[i].advance(delta);
                    else if(timers[i].active){
                        expired=Game.growArray(expired,1);
                        Game.setLastElement(expired,timers[i].tag);
                        timers[i].deactivate();
                    }
                }
            if(expired!=null){
                for(int i=0;i<expired.length;++i){
                    // Example: expired tags 8 and 20. Removing 8 moves tag 20 down to 16, so the
                    // second removal takes the block that now starts at 16.
                    Game.effectRecords=Game.removeQuad(Game.effectRecords,expired[i],4);
                    for(int j=0;j<timers.length;++j)
                        if(timers[j].tag>expired[i])
                            timers[j].tag-=4;
                    for(int j=i+1;j<expired.length;++j)
                        if(expired[j]>expired[i])
                            expired[j]-=4;
                }
            }
        }
    }

    /**
     * Returns the first inactive timer, or 0 when all 40 are active, which is the same index as a
     * free timer 0.
     */
    static int findIdleTimer(){
        for(int i=0;i<timers.length;++i)
            if(!timers[i].active)
                return i;
        return 0;
    }

    // Projects a track point to screen coordinates; returns {x, y, scale} or null when behind the viewer
    static int[] projectPoint(int index, int offsetX, int factor, int height){
        int depth;
        // Adding 1 and then shifting right and left by one rounds an odd depth up to even: 7
        // becomes 8, and 6 stays 6. A result of zero or less returns null.
        if((depth=GameCanvas.roundFixed(Game.camDepthScale[index]*factor)+Game.pointY[index]+1>>1<<1)<=0)
            return null;
        int x=offsetX+GameCanvas.roundFixed(Game.camXScale[index]*factor)+Game.pointX[index];
        final int y=(GameCanvas.roundFixed(Game.camYScale[index]*factor)+Game.pointZ[index]);
        // Perspective divide. Example: x 100 at a depth of 2 * focalLength lands 50 pixels right
        // of CENTER_X.
        int screenX=Game.CENTER_X+x* Game.focalLength/depth;
        int screenY= Game.horizonY-y* Game.focalLength/depth;
        // Only a positive height lifts the point, by projecting y + height in place of y.
        if(height>0)
            screenY= Game.horizonY -(y+height)* Game.focalLength/depth;
        int scale=Game.followDistance;
        // Scale is 1087/(depth-40) in fixed point. Example: depth 1127 gives 1087<<12 / 1087 =
        // 4096, which is 1.0. Depths that fall below followDistance after the subtraction use
        // fixedScale instead.
        if((depth > scale)&&(scale =(depth-=40))<Game.followDistance)
            scale=GameCanvas.fixedScale;
        else
            scale=(1087<<GameConfig.fixedShift)/depth;
        final int[] point;
        (point=new int[3])[0]=screenX;
        point[1]=screenY;
        point[2]=scale;
        return point;
    }
}
