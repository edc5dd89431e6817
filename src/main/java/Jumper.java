public class Jumper
{
    private static Game gs;
    
    /**
     * The count of thresholds timer meets, 0 to 5, indexes speeds and sets size. Timer 300 gives 3
     * and speed factor 60.
     */
    static int timers[]        = new int[]{60,  120, 200, 350, 450};
    static int speeds[]        = new int[]{120, 100, 80,  60,  50, 40};
    static int fallingspeeds[] = new int[]{23,21,16,13,9,5};
    
    public  short     state;
    public  int    size;
    public  short     mode;
    public  int    pjump;
    public  int    jumpTimer;
    public  int    x;
    public  int    y;
    public  int    speed;
    public  int    offset;
    public  int    jumperX;   // lateral drift added to the gauge
    public  int    speedY;
    public  int    gauge;     // position across the lane, 0 to 100
    public  int    speedX;
    public  int    timer;
    private int    jump;
    public  int    bumped;
    private short     stateTick;
    private short     frameTick;
    private short     tick;
    public  int    maxTimer;
    public  int    boing;
    public  int    boingLevel;
    public  boolean    triche;
    public  boolean    jumpInit;
    public  short     frozen;
    private short     nthBoing;
    public boolean jumperOn = false;
    public boolean jumperPause = false;
    public int     commit = 0;
    private boolean jumperReval;
    private short turbo;
    private short timersp;
    public  short fuel;
    public  short bonus;
    boolean jumpDone;
    
    
    Jumper(Game a)
	{
        gs=a;
        // Starts idle; setting state 0 runs the per-mode setup once and then moves to state 1.
        state = 2;
    }

    final void computeGauge( int a )
    {
        int v=y-(gs.roadOffsets[0]+140-gs.cameraOffset);
        if(v<0) v=0; if(v>=gs.roadOffsets.length) v=gs.roadOffsets.length-1;
        // The inverse of the x placement in step: a screen x becomes a 0 to 100 lane position,
        // after removing the car offset 88-car.x.
        gauge = (a-gs.rowX[v]-(88-gs.hud.posX))*100/gs.roadWidths[v];
    }
    
    final void step()
    {
      int lv;
      speedX = x;
      jumperPause = false;
      switch(state)
      {
        case 0:
                switch(mode)
                {
                    case 0: size=4; offset=0; maxTimer=200; boing=20; timer=550; break;
                    case 1: size=4; offset=0; maxTimer=14; boing=6; timer=550; break;
                    case 2: break;
                    case 3: size=4; offset=0; maxTimer=14; boing=6; timer=550; break;
                    case 4: size=4; offset=0; maxTimer=14; boing=6; timer=550; break;
                    case 5: System.gc(); size=4; boingLevel=0; nthBoing=0; jumperX=0; maxTimer=23; boing=14; frozen=0; offset=25; bumped=0; jump=25; jumpInit=false; fuel=58; bonus=0; jumperReval=false; turbo=0; jumperOn = true; timersp=0; speedY=0; jumpDone=false; break;
                    case 6: maxTimer=22; boing=1; break;
                }
                // timer 550 is the resting value; the jumper shows only once it falls below that.
                commit = 0; timer=550; speed=0; gauge = pjump;
                
                if(mode==3) switch(pjump)
                {
                    case -10: gauge+=20; break;
                    case   0: gauge=60;  break;
                    // pjump 10 gives a gauge of 100.
                    case  10: gauge=10*pjump; break;
                    default: break;
                }
                
                tick=0; stateTick=14; frameTick=1;
                triche = false; 
                state = 1; 
            break;
        
        case 1:
                // The loop body is empty on purpose; it only counts the thresholds met.
                for(lv=0;lv<timers.length && timer>=timers[lv];lv++);
                jump = gs.hud.speed*speeds[lv]/100;
                if(mode==5)
                {
                    // Speed 32 is neutral: faster makes jump positive and timer fall, slower makes
                    // it rise.
                    int speedDelta = Math.abs(gs.hud.speed-32);
                    jump = gs.hud.speed-32;
                    frameTick++;

                    if(timer==0)
                    {
                        // A gauge outside 0 to 100 means the jumper has left the lane.
                        if(gauge>0 && gauge<100)
                        {
                            if((gs.pendingEvent!=5 && gs.pendingEvent!=6) || gs.hud.hopOffset<0)
                            {
                                if(commit!=0)
                                {
                                    if(jumperX!=0)
                                    {
                                        if(jumperX>0)
                                        {
                                            jumperX-=5; if(jumperX<0)jumperX=0;
                                        }
                                        else 
                                        if(jumperX<0)
                                        {
                                            jumperX+=5; if(jumperX>0)jumperX=0;
                                        }
                                    }
                                    // commit counts down only once the drift has decayed to 0 in
                                    // steps of 5.
                                    if(jumperX==0) commit--;
                                }
                                else if(!gs.hud.offTrack && !gs.targetNear) { if(88<x) jumperX-=5; else jumperX+=5; }
                                
                                if(gauge<5 || gauge>95) jumperX=0;
                            }
                            else
                            {
                                // the car on side 5 or 6 bumps into the jumper
                                bumped=1;
                                // The skid is at least 10; its sign is then set by the side hit.
                                gs.hud.skidAmount = (short)(Math.abs(jumperX*45/100)); if(gs.hud.skidAmount<10) gs.hud.skidAmount=10;
                                if(!gs.targetNear)
                                {
                                    jumperX = Math.abs(gs.hud.lateralSpeed*45/100); if(jumperX<7) jumperX=7;
                                    if(gs.pendingEvent==5) jumperX=-jumperX;
                                    else gs.hud.skidAmount=(short)-gs.hud.skidAmount;
                                    commit=20;
                                }
                                else
                                {
                                    jumperX=0;
                                    if(gs.pendingEvent==6) gs.hud.skidAmount=(short)-gs.hud.skidAmount;
                                    commit=0;
                                }
                            }
                         
                            // Drift is limited to 15 gauge points per step.
                            if(jumperX<-15) jumperX=-15; if(jumperX>15) jumperX=15;
                            if(!gs.targetNear && !gs.finished) gauge+=jumperX;
                        }
                        else
                        if(gs.targetNear)
                        {
                            if(gauge<=0) gauge=0; 
                            else gauge=100;
                        }
                        else
                        if(!triche&&!jumpDone)
                        {
                            triche = true;
                            Game.playSound(6);
                            
                            // In game mode 2 the level restarts; returning skips the position
                            // update for this step.
                            boingLevel=0; Game.score++;
                            if(gs.mode==2) Game.resetBomb();
                            return;
                        }
                    }
                    if(!Game.pitting && gs.hud.hopOffset == 0)
                    {
                        // On the ground with timer below zero, jump turns negative, so timer
                        // climbs back towards zero.
                        if(timer<0) jump = -(speedDelta<<1);
                        // Snaps to zero when less than one step remains, so timer does not swing
                        // past it.
                        if(gs.hud.speed!=0 && Math.abs(timer)<Math.abs(jump)) { jump=0; timer=0; }
                    }
                    else {jump = speedDelta<<1;}
                }
                timer -= jump;
                if(timer>550) timer=550;
                // Every third tick the span is one pixel shorter, which gives a small shake.
                if(mode==5 && gs.tick%3==0)
                {
                    lv = (208 -(gs.roadOffsets[0] + 140 - gs.cameraOffset) -20 );
                }
                else lv = (208 -(gs.roadOffsets[0] + 140 - gs.cameraOffset) -19 );
                // Timer 500 places the jumper at the lane top and 0 at the span's end; with a span
                // of 100, timer 250 gives 50.
                lv = (((500-timer) * lv )/500);
                y = lv+(gs.roadOffsets[0]+140-gs.cameraOffset);
                if(mode==5)
                {
                    if(y>=208 || ((x<=0 ||x>=176)&& Game.pitting)) jumpDone=true;
                }
                else
                if(timer < -50)
                {
                  state = 2; jumperOn = false;    
                  return;
                }
                if(y>208) y = 208;
                
                // lv now indexes lane rows and is clamped to them.
                if(lv<0) lv=0; if(lv>=gs.roadOffsets.length) lv=gs.roadOffsets.length-1;
                if(lv==0 && gs.laneMove<=600) lv=2;
                x = gs.rowX[lv]+(gs.roadWidths[lv]*gauge/100);
                // 88 is half the 176-pixel screen; the lane shifts opposite the car.
                x+=(88-gs.hud.posX);
                if(triche) 
                {
                    y+=(boingLevel)*(gs.hud.speed/5);
                    // boingLevel rises to 5 on even frames, pushing y down by speed/5 per level.
                    if(boingLevel<5 && frameTick%2==0) boingLevel++; else
                    if(boingLevel>=5)
                    {
                     // nthBoing is cleared by the mode 5 setup, so this shutdown happens once per flight.
                     if(nthBoing==0) { nthBoing=1; jumperOn = false; triche=false; state = 2; }
                     jumpDone=true;   
                    }
                }
                size=0; 
                
                while(size<timers.length && timer>=timers[size]) size++;
                jumperOn = timer<550;
                break;
        
        case 2:
                jumperOn = false;
                break;
                
        case 3:
            if(mode==1)
            {
                // Moves diagonally until it nears the screen edge, then goes idle.
                x+=6; y-=8; if(x<5||y<5) state= 2;
            }
            else
            if(mode==4)
            {
                x-=6; y-=8; if(x<5||y<5) state= 2;
               
            }
            break;
      }
    }
}
