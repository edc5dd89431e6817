/**
 * Moves one object toward the player along the road, advanced once per frame by step() through a
 * state machine: state 0 sets it up by mode, state 1 moves it, state 2 idles, and state 3 slides
 * it off screen for modes 1 and 4. A timer counts down by an amount taken from the player car's
 * speed. The timer maps linearly to a screen row below the road top, and gauge, a percentage of
 * the road width at that row, gives x. Mode 5 adds lateral drift, collision with the player car
 * signalled by game.pendingEvent, and a hit sequence that scores and plays a sound. All instances
 * share the static game, whose road tables and car fields step and computeGauge read.
 */
public class Jumper
{
    private static Game game;
    
    /**
     * Ascending thresholds; the count of thresholds the timer is at or above picks a speed factor
     * and the size. speeds has one extra entry for a count of 5. With timer 300 the count is 3, so
     * jump is speed*60/100.
     */
    static int timers[]        = new int[]{60,  120, 200, 350, 450};
    static int speeds[]        = new int[]{120, 100, 80,  60,  50, 40};
    static int halfWidths[] = new int[]{23,21,16,13,9,5};
    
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
    public  int    hitHalfWidth;
    public  int    halfHeight;
    public  int    explosionFrame;
    public  boolean    hit;
    public  boolean    jumpInit;
    public  short     frozen;
    private short     explosionEnded;
    public boolean jumperOn = false;
    public boolean jumperPause = false;
    public int     commit = 0;
    private boolean jumperReval;
    private short turbo;
    private short timersp;
    public  short fuel;
    public  short bonus;
    boolean jumpDone;
    
    
    Jumper(Game game)
	{
        Jumper.game=game;
        // Starts in state 2, where step only clears jumperOn.
        state = 2;
    }

    /**
     * Inverse of the x formula in step: it finds the row from y as step does, clamps it, then
     * removes the row's left edge and the car-centring shift and scales by the row width. With
     * rowX 40, width 100, posX 88 and screenX 90, gauge is 50.
     */
    final void computeGauge( int screenX )
    {
        int v=y-(game.roadOffsets[0]+140-game.cameraOffset);
        if(v<0) v=0; if(v>=game.roadOffsets.length) v=game.roadOffsets.length-1;
        gauge = (screenX-game.rowX[v]-(88-game.playerCar.posX))*100/game.roadWidths[v];
    }
    
    final void step()
    {
      int lv;
      // Holds the previous frame's x, since x is recomputed below.
      speedX = x;
      jumperPause = false;
      switch(state)
      {
        case 0:
                switch(mode)
                {
                    case 0: size=4; offset=0; hitHalfWidth=200; halfHeight=20; timer=550; break;
                    case 1: size=4; offset=0; hitHalfWidth=14; halfHeight=6; timer=550; break;
                    case 2: break;
                    case 3: size=4; offset=0; hitHalfWidth=14; halfHeight=6; timer=550; break;
                    case 4: size=4; offset=0; hitHalfWidth=14; halfHeight=6; timer=550; break;
                    // Mode 5 resets all flight state, including explosionEnded and jumpDone, so
                    // each flight can end once.
                    case 5: System.gc(); size=4; explosionFrame=0; explosionEnded=0; jumperX=0; hitHalfWidth=23; halfHeight=14; frozen=0; offset=25; bumped=0; jump=25; jumpInit=false; fuel=58; bonus=0; jumperReval=false; turbo=0; jumperOn = true; timersp=0; speedY=0; jumpDone=false; break;
                    case 6: hitHalfWidth=22; halfHeight=1; break;
                }
                // At timer 550, (500-550) is negative, so the row sits above the road top, and
                // jumperOn stays false until the timer drops below 550.
                commit = 0; timer=550; speed=0; gauge = pjump;
                
                // Mode 3 shifts the start position: pjump -10 gives gauge 10, 0 gives 60 and 10
                // gives 100.
                if(mode==3) switch(pjump)
                {
                    case -10: gauge+=20; break;
                    case   0: gauge=60;  break;
                    case  10: gauge=10*pjump; break;
                    default: break;
                }
                
                tick=0; stateTick=14; frameTick=1;
                hit = false; 
                state = 1; 
            break;
        
        case 1:
                for(lv=0;lv<timers.length && timer>=timers[lv];lv++);
                jump = game.playerCar.speed*speeds[lv]/100;
                if(mode==5)
                {
                    // Mode 5 moves by speed minus 32, so below 32 the timer rises again, capped at
                    // 550.
                    int speedDelta = Math.abs(game.playerCar.speed-32);
                    jump = game.playerCar.speed-32;
                    frameTick++;

                    // Lateral movement and collision checks run only while the timer sits at
                    // exactly zero.
                    if(timer==0)
                    {
                        if(gauge>0 && gauge<100)
                        {
                            // Side event 5 or 6 counts as a collision unless the car's hopOffset
                            // is negative.
                            if((game.pendingEvent!=5 && game.pendingEvent!=6) || game.playerCar.hopOffset<0)
                            {
                                // After a push, jumperX moves 5 per frame back to 0 (15 takes 3
                                // frames); only then does commit count down.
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
                                    if(jumperX==0) commit--;
                                }
                                else if(!game.playerCar.offTrack && !game.targetNear) { if(88<x) jumperX-=5; else jumperX+=5; }
                                
                                // Near either edge of the road the drift is dropped.
                                if(gauge<5 || gauge>95) jumperX=0;
                            }
                            else
                            {
                                // the car on side 5 or 6 bumps into the jumper
                                bumped=1;
                                // Car skid is 45 percent of the current drift, at least 10.
                                game.playerCar.skidAmount = (short)(Math.abs(jumperX*45/100)); if(game.playerCar.skidAmount<10) game.playerCar.skidAmount=10;
                                if(!game.targetNear)
                                {
                                    // The push is 45 percent of the car's lateral speed, at least
                                    // 7; side 5 pushes toward lower gauge, and side 6 negates the
                                    // car's skid instead.
                                    jumperX = Math.abs(game.playerCar.lateralSpeed*45/100); if(jumperX<7) jumperX=7;
                                    if(game.pendingEvent==5) jumperX=-jumperX;
                                    else game.playerCar.skidAmount=(short)-game.playerCar.skidAmount;
                                    commit=20;
                                }
                                else
                                {
                                    jumperX=0;
                                    if(game.pendingEvent==6) game.playerCar.skidAmount=(short)-game.playerCar.skidAmount;
                                    commit=0;
                                }
                            }
                         
                            // Drift is limited to 15 gauge points per frame.
                            if(jumperX<-15) jumperX=-15; if(jumperX>15) jumperX=15;
                            if(!game.targetNear && !game.finished) gauge+=jumperX;
                        }
                        else
                        if(game.targetNear)
                        {
                            // With a target near, a gauge outside the road is pinned to the nearer
                            // edge.
                            if(gauge<=0) gauge=0; 
                            else gauge=100;
                        }
                        else
                        if(!hit&&!jumpDone)
                        {
                            // Off the road, it is hit only once per flight: score, sound 6, and a
                            // bomb reset in game mode 2. The return skips repositioning this
                            // frame.
                            hit = true;
                            Game.playSound(6);
                            
                            explosionFrame=0; Game.score++;
                            if(game.mode==2) Game.resetBomb();
                            return;
                        }
                    }
                    if(!Game.pitting && game.playerCar.hopOffset == 0)
                    {
                        // A negative timer is pulled back by twice the speed difference. If what
                        // remains is smaller than the step, the timer snaps to 0: timer 6 with
                        // jump 10 ends at 0.
                        if(timer<0) jump = -(speedDelta<<1);
                        if(game.playerCar.speed!=0 && Math.abs(timer)<Math.abs(jump)) { jump=0; timer=0; }
                    }
                    else {jump = speedDelta<<1;}
                }
                timer -= jump;
                if(timer>550) timer=550;
                // Every third game tick in mode 5, the range is one pixel shorter, shifting y by
                // up to a pixel.
                if(mode==5 && game.tick%3==0)
                {
                    lv = (208 -(game.roadOffsets[0] + 140 - game.cameraOffset) -20 );
                }
                else lv = (208 -(game.roadOffsets[0] + 140 - game.cameraOffset) -19 );
                // Linear map: timer 500 gives the road top, timer 0 gives the full range; with a
                // range of 100, timer 250 gives 50.
                lv = (((500-timer) * lv )/500);
                y = lv+(game.roadOffsets[0]+140-game.cameraOffset);
                if(mode==5)
                {
                    // Mode 5 finishes past the screen bottom, or past either side while pitting;
                    // other modes go idle once the timer passes -50.
                    if(y>=208 || ((x<=0 ||x>=176)&& Game.pitting)) jumpDone=true;
                }
                else
                if(timer < -50)
                {
                  state = 2; jumperOn = false;    
                  return;
                }
                if(y>208) y = 208;
                
                // lv now serves as a row index into the road tables, clamped to their length.
                if(lv<0) lv=0; if(lv>=game.roadOffsets.length) lv=game.roadOffsets.length-1;
                // While laneMove is at most 600, row 0 is read as row 2.
                if(lv==0 && game.laneMove<=600) lv=2;
                x = game.rowX[lv]+(game.roadWidths[lv]*gauge/100);
                x+=(88-game.playerCar.posX);
                if(hit) 
                {
                    y+=(explosionFrame)*(game.playerCar.speed/5);
                    // explosionFrame rises to 5 on even frames, pushing y down by speed/5 per level.
                    if(explosionFrame<5 && frameTick%2==0) explosionFrame++; else
                    if(explosionFrame>=5)
                    {
                     // explosionEnded is cleared by the mode 5 setup, so this shutdown happens once per flight.
                     if(explosionEnded==0) { explosionEnded=1; jumperOn = false; hit=false; state = 2; }
                     jumpDone=true;   
                    }
                }
                // Size ends as the count of thresholds the timer is at or above, 0 to 5.
                size=0; 
                
                while(size<timers.length && timer>=timers[size]) size++;
                jumperOn = timer<550;
                break;
        
        case 2:
                jumperOn = false;
                break;
                
        case 3:
            // Modes 1 and 4 slide up and right or up and left until x or y drops below 5; other
            // modes stay in state 3 unmoved.
            if(mode==1)
            {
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
