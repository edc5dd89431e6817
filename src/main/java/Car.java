/**
 * Player car physics driven by a three-state machine in update(), which the game calls once per
 * tick. State 0 resets the car and moves to 1. State 1 reads input, road edges and event flags
 * from the shared Game object, then updates speed, steering, bump hops, off-track penalties and
 * bomb passing. State 2 waits a short delay after the round stops, then either scores the round
 * and switches Game.gameState, or puts the car back into state 1. The constructor also fills the
 * static text arrays, and index 99 of game.rowX and game.roadWidths gives the left edge and width
 * that posX is checked against.
 */
public class Car
{

  /**
   * Shared game object: read for input, road geometry and timers, written for sounds, statistics
   * and game state.
   */
  private Game game;

  /**
   * 0 resets the car, 1 drives, 2 means the round has stopped. update() switches on it.
   */
  public short state;

  /**
   * Cap on speed: 39 for carType 0 and 47 otherwise, raised to 69/83 while Game.pitting and to at
   * least 49/57 on the inside of a bend. Off track it drops by 2 per tick while above 15, so 39 or
   * 47 bottom out at 15.
   */
  public short maxSpeed;

  private short upperLimit, lowerLimit;

  /**
   * Resting vertical position, set to 52; posY and shadowY are derived from it every driving tick.
   */
  public short baseY;

  /**
   * Horizontal position, starting at 88, compared each tick with the road edges at index 99.
   */
  public short posX;

  /**
   * baseY plus hopOffset, plus one more while the car turns hard, so a hop of -10 puts it at 42.
   */
  public short posY;

  /**
   * Steering rate: changes in steps of 6 while its magnitude is under 24 and is halved on ticks
   * without turn input. Half of it is added to posX each tick.
   */
  public short lateralSpeed;

  /**
   * Accumulates lateralSpeed each tick, minus half the curvature once speed exceeds 10.
   */
  public short sway;

  /**
   * Forward speed: rises by 2 per tick and is kept between 0 and maxSpeed.
   */
  public short speed;

  /**
   * Sprite frame 0 to 4 chosen from lateralSpeed; 2 means driving straight.
   */
  public short frame;

  /**
   * Vertical displacement from a bump hop, negative while the car is in the air.
   */
  public short hopOffset;

  /**
   * When nonzero, it overrides lateralSpeed and moves 2 toward 0 each tick.
   */
  public short skidAmount;

  public boolean accelerating;

  /**
   * Counts ticks spent in state 2, stepping only on even tickCount values until it reaches 5.
   */
  public short stateTimer;

  public short shadowY;

  /**
   * Outside a bump, a negative value rises by 4 and a positive one falls by 1 per tick. shadowY is
   * offset by it.
   */
  public short tilt;

  /**
   * Incremented at the start of every update() call. State 2 uses its parity to pace stateTimer.
   */
  private int tickCount;

  /**
   * Set to 23 by state 0 and to 20 on every driving tick.
   */
  public short spriteOffset;

  public short spriteHeight;

  public short spriteBase;

  /** When true, the player crossed the finish line */
  public boolean finished;

  /** Set to true if the player is off tarmac */
  public boolean offTrack;

  private short penaltyTimer;

  /**
   * Consecutive off-track ticks. At exactly 40 the car is put back on the road, and the count
   * clears only when the car leaves the grass.
   */
  private short offTrackFrames;

  /**
   * True only on the tick the 40-frame off-track reset happens; cleared at the start of each
   * driving tick.
   */
  public boolean lostControl;

  /** Set while a bump is in progress, so its impulse is only set once */
  private boolean hitting;

  /** Vertical speed of the current hop */
  public short impulse;

  /**
   * Hop recovery after a bump: 1 falls back toward the road, 2 does a small rebound. It stays at 2
   * afterwards, which pins hopOffset at 0.
   */
  public short bounceState;

  /**
   * game.curve divided by 90. Its sign picks the inner side of a bend, and it also drifts the car
   * sideways.
   */
  private short curvature;

  /**
   * Per-tick copy of Game.bombHolder. While it is 1, Game.bombY follows this car's hop and the
   * round ends in state 2 without a finish.
   */
  private short bombHolder;

  public static String[] titleTexts;

  public static String[] storyTexts;

  public static String[] helpTexts;

  public static String[] endingTexts;

  public static String[] tipTexts;

  public static String[] creditTexts;

  public final static short[] trackData =
  { 50, 0, 1, 108, 50, 700, 2, 80, 50, 0, 1, 80, 50, 0, 1, 65, 50, 160, 1, 50,
      50, 0, 0, 80, 1, 40, 20, 1, 50, 0, 1, 80, 50, 0, 1, 50, 100, 0, 2, 0, 50,
      0, 1, 30, 50, -1400, 1, 60, 50, -900, 1, 55, 50, 0, 1, 0, 0, 17, 25, 0,
      50, 1400, 1, 50, 10, 80, 0, 0, 50, 90, 1, 40, 100, 0, 0, 0, 50, -90, 1,
      40, 50, 0, 1, 30, 50, 14, 1, 50, 50, 0, 1, 20, 4, 40, 20, 0, 50, 180, 1,
      50, 50, -180, 1, 50, 50, 0, 1, 60, 0, 10, 25, 40, -1, 0, 0, 0, 50, 0, 1,
      60, 10, 30, 0, 0, 50, 0, 1, 30, 50, 0, 2, 70, 50, -1400, 2, 70, 50, -800,
      1, 50, 1, 70, 20, 20, 50, 0, 2, 70, 50, 900, 1, 70, 100, 0, 0, 0, 50, 0,
      1, 50, 50, -700, 1, 70, 50, 200, 2, 70, 50, 1100, 2, 70, 50, 700, 1, 70,
      50, -200, 1, 70, 50, -700, 1, 70, 4, 50, 20, 10, 50, 300, 1, 70, 0, 15,
      25, 20, 1, 20, 20, 20, 50, -1400, 1, 70, 50, 0, 1, 70, 3, 70, 20, 70, 50,
      1200, 1, 25, 50, 700, 1, 40, 50, 0, 2, 70, 50, 0, 1, 40, 0, 17, 25, 40,
      -1, 0, 0, 0, 50, 0, 1, 80, 1, 45, 20, 40, 50, 500, 1, 70, 50, -1000, 1,
      70, 50, 0, 1, 70, 100, 0, 0, 0, 50, 0, 1, 70, 50, -800, 1, 70, 50, 0, 1,
      70, 50, 700, 2, 60, 50, 0, 1, 60, 100, 0, 0, 0, 50, 0, 1, 70, 100, 0, 0,
      10, 50, 1000, 1, 70, 0, 11, 25, 30, 50, 0, 1, 40, 10, 50, 0, 0, 50, 0, 1,
      30, 50, -1000, 1, 40, 50, 0, 1, 70, 100, 0, 0, 0, 50, 100, 1, 70, 1, 25,
      20, 20, 50, 800, 2, 75, 0, 10, 25, 25, 50, -50, 1, 45, 3, 20, 20, 10, 50,
      700, 1, 80, 10, 50, 0, 0, 50, 0, 1, 60, 50, -400, 1, 60, 4, 50, 20, 20,
      50, 0, 1, 75, 0, 11, 25, 40, -1, 0, 0, 0, 50, 700, 1, 100, 50, 0, 1, 70,
      50, -800, 1, 60, 1, 60, 20, 0, 50, 10, 2, 70, 50, 0, 1, 80, 50, -300, 1,
      80, 100, 0, 0, 0, 50, 0, 1, 70, 3, 0, 20, 20, 50, 200, 1, 100, 10, 110,
      20, 20, 0, 10, 25, 20, 50, 800, 2, 70, 50, 0, 1, 80, 50, -200, 1, 70, 50,
      0, 1, 70, 100, 0, 0, 20, 50, 100, 0, 70, 50, 0, 1, 70, 0, 10, 25, 0, 50,
      800, 2, 70, 100, 0, 0, 0, 50, -600, 1, 70, 1, 45, 20, 20, 50, 0, 2, 70,
      50, 0, 1, 60, 50, 800, 1, 30, 4, 50, 20, 0, 50, -700, 1, 100, 3, 35, 20,
      20, 50, 0, 0, 70, 4, 70, 20, 0, 50, 0, 1, 70, 50, 700, 1, 100, 0, 10, 25,
      40, -1, 0, 0, 0 };

  /**
   * Sets state 0 so the first update() resets the car. The static text arrays are replaced on each
   * construction, so a new Car rebuilds them.
   */
  Car(Game game)
  {
    this.game = game;
    state = 0;
    // Story lines come in fours and ending lines in threes per entry. Slots not assigned below
    // stay null.
    Car.storyTexts = new String[36];
    Car.titleTexts = new String[34];
    Car.helpTexts = new String[17];
    Car.creditTexts = new String[25];
    Car.endingTexts = new String[30];
    Car.tipTexts = new String[4];
    Car.storyTexts[0] = "Meet me";
    Car.storyTexts[1] = "at Miami";
    Car.storyTexts[2] = "my old buddy!";
    Car.storyTexts[3] = "Stake: $200";
    Car.titleTexts[3] = "TEMPUS FUGIT";
    Car.titleTexts[4] = "Get time to";
    Car.titleTexts[5] = "finish the race!!";
    Car.endingTexts[3] = "Try again";
    Car.endingTexts[4] = "you lousy";
    Car.endingTexts[5] = "driver!";
    Car.storyTexts[4] = "The familia";
    Car.storyTexts[5] = "is watchin' you.";
    Car.storyTexts[6] = "Impress us!";
    Car.storyTexts[7] = "Stake: $300";
    Car.titleTexts[6] = "CRAZY RACE";
    Car.titleTexts[7] = "Run 3 laps and";
    Car.titleTexts[8] = "blast 10 cars";
    Car.endingTexts[6] = "Don't do";
    Car.endingTexts[7] = "this to me";
    Car.endingTexts[8] = "again, crapulo!";
    Car.storyTexts[8] = "Got caught";
    Car.storyTexts[9] = "by alien terrorists";
    Car.storyTexts[10] = "in area 51!";
    Car.storyTexts[11] = "";
    Car.titleTexts[9] = "BOMB RUN";
    Car.titleTexts[10] = "Keep off";
    Car.titleTexts[11] = "the bomb!";
    Car.endingTexts[9] = "Here lies";
    Car.endingTexts[10] = "our beloved";
    Car.endingTexts[11] = "friend, R.I.P.";
    Car.storyTexts[12] = "Cops have";
    Car.storyTexts[13] = "spotted you.";
    Car.storyTexts[14] = "Get away!";
    Car.storyTexts[15] = "Stake: $500";
    Car.titleTexts[12] = "TIME TRIAL";
    Car.titleTexts[13] = "You must escape";
    Car.titleTexts[14] = "in 40 seconds!";
    Car.endingTexts[12] = "Busted!";
    Car.endingTexts[13] = "Good luck in";
    Car.endingTexts[14] = "jail, pretty boy!";
    Car.storyTexts[16] = "Don Calzone";
    Car.storyTexts[17] = "wanna test";
    Car.storyTexts[18] = "your skills!";
    Car.storyTexts[19] = "Stake: $600";
    Car.titleTexts[15] = "TEMPUS FUGIT";
    Car.titleTexts[16] = "Get time bonus";
    Car.titleTexts[17] = "to finish race!";
    Car.endingTexts[15] = "Even la";
    Car.endingTexts[16] = "mamma is";
    Car.endingTexts[17] = "faster than U!";
    Car.storyTexts[20] = "Outlaw race";
    Car.storyTexts[21] = "in Las Vegas.";
    Car.storyTexts[22] = "A must!";
    Car.storyTexts[23] = "Stake: $700";
    Car.titleTexts[18] = "CRAZY RACE";
    Car.titleTexts[19] = "Run 3 laps and";
    Car.titleTexts[20] = "blast 10 cars";
    Car.endingTexts[18] = "You, fast";
    Car.endingTexts[19] = "and furious?!";
    Car.endingTexts[20] = "No way!!";
    Car.storyTexts[24] = "Ready to";
    Car.storyTexts[25] = "blast Hollywood";
    Car.storyTexts[26] = "stars?";
    Car.storyTexts[27] = "Stake: $800";
    Car.titleTexts[21] = "BOMB RUN";
    Car.titleTexts[22] = "Keep off";
    Car.titleTexts[23] = "the bomb!";
    Car.endingTexts[21] = "Once again";
    Car.endingTexts[22] = "B.Wyllis saved";
    Car.endingTexts[23] = "the world...";
    Car.storyTexts[28] = "Deliver this";
    Car.storyTexts[29] = "parcel bomb";
    Car.storyTexts[30] = "to Don Panini.";
    Car.storyTexts[31] = "Stake: $1000";
    Car.titleTexts[24] = "TIME TRIAL";
    Car.titleTexts[25] = "You only have";
    Car.titleTexts[26] = "50 seconds!";
    Car.endingTexts[24] = "Tonight you'll";
    Car.endingTexts[25] = "sleep with";
    Car.endingTexts[26] = "the fishes...";
    Car.storyTexts[32] = "Apocalypse";
    Car.storyTexts[33] = "coming, save";
    Car.storyTexts[34] = "your soul!";
    Car.storyTexts[35] = "Stake: You!";
    Car.titleTexts[27] = "CRAZY RACE";
    Car.titleTexts[28] = "Run 3 laps and";
    Car.titleTexts[29] = "blast 15 cars";
    Car.endingTexts[27] = "You're on";
    Car.endingTexts[28] = "a highway";
    Car.endingTexts[29] = "to hell!";
    Car.titleTexts[30] = "ARCADE RACE";
    // Indices 0 to 2 and 31 to 33 are the arcade lines, and 30 is the arcade heading; the slots
    // between 3 and 29 hold three lines per level.
    Car.titleTexts[0] = "Finish 3 laps";
    Car.titleTexts[1] = "to unlock";
    Car.titleTexts[2] = "the next level!";
    Car.titleTexts[31] = "Finish 3 laps";
    Car.titleTexts[32] = "to finish";
    Car.titleTexts[33] = "Arcade Mode.";
    Car.endingTexts[0] = "Time's up...";
    Car.endingTexts[1] = "Better luck";
    Car.endingTexts[2] = "next time!";
    Car.helpTexts[0] = "CONTROLS";
    Car.helpTexts[1] = "4,5 : Left";
    Car.helpTexts[2] = "   6 : Right";
    Car.helpTexts[3] = "   2 : Fire";
    Car.helpTexts[4] = "   3 : Turbo";
    Car.helpTexts[5] = "   8 : Brake";
    Car.helpTexts[13] = "TIPS";
    Car.helpTexts[14] = "Take the bends";
    Car.helpTexts[15] = "inside to";
    Car.helpTexts[16] = "gain speed.";
    // Entries come in pairs, a turbo line followed by a shooting line.
    Car.tipTexts[0] = "3 for turbo !";
    Car.tipTexts[1] = "2 to shoot";
    Car.tipTexts[2] = "2 for turbo !";
    Car.tipTexts[3] = "6 to shoot";
    Car.creditTexts[0] = "SPEED DEVILS";
    Car.creditTexts[1] = "EXAMPLE STUDIO 2003";
    Car.creditTexts[2] = " ";
    Car.creditTexts[3] = "PRODUCER";
    Car.creditTexts[4] = "JANE DOE";
    Car.creditTexts[5] = " ";
    Car.creditTexts[6] = "PROGRAMMING";
    Car.creditTexts[7] = "JOHN DOE";
    Car.creditTexts[8] = "SAM ROE";
    Car.creditTexts[9] = " ";
    Car.creditTexts[10] = "GRAPHICS";
    Car.creditTexts[11] = "PAT ROE";
    Car.creditTexts[12] = "ROBIN HALE";
    Car.creditTexts[13] = " ";
    Car.creditTexts[14] = "SOUND";
    Car.creditTexts[15] = "CHRIS LANE";
    Car.creditTexts[16] = " ";
    Car.creditTexts[17] = "GAME DESIGN";
    Car.creditTexts[18] = "JORDAN VALE";
    Car.creditTexts[19] = " ";
    Car.creditTexts[20] = "EXECUTIVE PRODUCER";
    Car.creditTexts[21] = "TAYLOR REED";
    Car.creditTexts[22] = " ";
    Car.creditTexts[23] = " ";
  }

  /** Update the car position and state */
  final void update()
  {
    tickCount++;

    // Every case either falls out or returns; no code runs after the switch.
    switch (state)
    {
      case 0 :// init
        lateralSpeed = 0;
        sway = 0;
        speed = 0;
        skidAmount = 0;
        hopOffset = 0;
        stateTimer = 0;
        posY = 52;
        posX = 88;
        baseY = 52;
        shadowY = 52;
        tilt = 0;
        // Base top speed per car type; the same 39/47 pair is restored on leaving the grass, on
        // the outside of bends and on restart.
        if (game.carType == 0)
          maxSpeed = 39;
        else
          maxSpeed = 47;
        offTrack = false;
        penaltyTimer = 0;
        finished = false;
        frame = 2;
        offTrackFrames = 0;
        hitting = false;
        impulse = 0;
        bounceState = 0;

        spriteOffset = 23;
        spriteHeight = 15;
        spriteBase = 0;

        skidAmount = 0;

        // Driving starts on the next call; the reset tick itself moves nothing.
        state = 1;

        lostControl = false;
        accelerating = false;

        break;

      case 1 :
        // normal
        final short previousSpeed = speed;

        // Cleared here so that the early return on finishing leaves it false.
        accelerating = false;
        // Integer division truncates toward zero: a curve of 200 gives 2, and -89 gives 0.
        curvature = (short) (game.curve / 90); // curve coeff.
        // Bump passes below change this copy, and it is published back to Game.bombHolder before
        // the car moves.
        bombHolder = Game.bombHolder;
        int temp;
        lostControl = false;

        // Pitting only raises the cap here; the outside-bend clamp further down skips cars in the
        // pit, so the raised value holds.
        if (Game.pitting)
        {
          if (game.carType == 0)
            maxSpeed = 69;
          else
            maxSpeed = 83;
        }

        upperLimit = +250;
        lowerLimit = -250;

        // Throttle and steering work only while posY is at least 50 and the race is running. With
        // baseY 52 this means hopOffset of -2 or more, so an airborne car takes no input.
        if ((posY >= 50) && game.racing)
        {
          // fireLock 0 accelerates. A value of 1 brakes by 2 with soft brakes or by 8 otherwise,
          // but not during bumpTimer 8 to 12.
          if (game.fireLock == 0 && speed < maxSpeed)
            speed += 2;
          else if ((game.fireLock == 1) && (speed > 0) && ((game.bumpTimer < 8) || (game.bumpTimer > 12)))
          {
            final byte brakeSpeed = Game.softBrakes ? (byte) 2 : (byte) 8;
            speed -= brakeSpeed;
          }
          // Left
          if ((game.turnLeft == 1) && (lateralSpeed > -24) && (speed > 10))
          {
            lateralSpeed -= 6;
          }
          // Right
          else if ((game.turnRight == 1) && (lateralSpeed < 24) && (speed > 10))
          {
            lateralSpeed += 6;
          }
        }

        // Truncating division runs 24 down to 12, 6, 3, 1 and then 0.
        if (game.turnLeft == 0 && game.turnRight == 0)
          lateralSpeed /= 2;
        // Braking by 8 from a speed of 5 would give -3; this clamps it to 0.
        if (speed < 0)
          speed = 0;

        // Barriers keep the car at least 12 pixels inside the road edges

        if (!((game.targetNear || game.underGate) && (posX < (game.rowX[99] + 12) || posX > (game.rowX[99] + game.roadWidths[99] - 12))))
        {
          // No barrier contact

          if ((posX < game.rowX[99]) || (posX > (game.rowX[99] + game.roadWidths[99])))
          {
            // The player went off track

            temp = 137 + posY - 11 + game.roadPhase
                - (Game.checkEnd + game.roadOffsets[0] + 140 - game.cameraOffset);

            // The finish test sits inside the off-road branch, so it only runs on ticks where posX
            // lies outside the road edges and temp is 10 or less.
            if (game.finishFlag && (temp <= 10))
            {// Yes, he crossed the line!
              // Returning here skips clamping, bomb handling and movement for this tick.
              state = 2;
              finished = true;
              return;
            }

            // Checking for exactly 40 makes the reset fire once per stay on the grass.
            offTrackFrames++;
            if (offTrackFrames == 40)
            {// Off track for too long: put the car back on the road
              posX = 88;
              lateralSpeed = 0;
              speed = 0;
              frame = 1;
              hopOffset = 0;
              sway = 0;
              lostControl = true;
            }
            else if (!offTrack)
            {// Mark the player as off track
              game.bobbing = true;
              offTrack = true;
              Game.playSoundEffect(8, 100);
            }

            if (maxSpeed > 15)
            {// Slow down while off track
              maxSpeed -= 2;
            }
          }
          else if (offTrack)
          {// Exit grass
            penaltyTimer = 0;
            game.roadPhase = 0;
            if (game.carType == 0)
              maxSpeed = 39;
            else
              maxSpeed = 47;
            offTrackFrames = 0;
            game.bobbing = false;
            offTrack = false;
            game.stopSound(8);
          }
        }
        else
        {
          // Player off-road, on parapet
          if (posX < (game.rowX[99] + 12))
          {
            posX = (short) (game.rowX[99] + 12);
            game.turnLeft = 0;
            lateralSpeed = 8;
          }
          else
          {
            posX = (short) (game.rowX[99] + game.roadWidths[99] - 12);
            game.turnRight = 0;
            lateralSpeed = -8;
          }
        }
        sway += lateralSpeed;
        if (speed > 10)
        {
          // The arithmetic shift rounds down, so a curvature of 3 gives 1 and -3 gives -2.
          temp = curvature >> 1;
          sway -= temp;
        }
        // The car is on the inside when curvature is positive and posX is right of the road
        // centre, or curvature is negative and posX is left of it. Outside a bend or off track the
        // cap drops back to base; inside it rises.
        if (!(((curvature > 0) && (posX > (game.rowX[99] + (game.roadWidths[99] / 2)))) || ((curvature < 0) && (posX < (game.rowX[99] + (game.roadWidths[99] / 2))))) || offTrack)
        {
          if (!Game.pitting)
          {
            if (game.carType == 0)
            {
              if (maxSpeed > 39)
                maxSpeed = 39;
            }
            else
            {
              if (maxSpeed > 47)
                maxSpeed = 47;
            }
          }
        }
        else
        {
          // Inside of the bend: higher top speed
          if (game.carType == 0)
          {
            if (maxSpeed < 49)
              maxSpeed = 49;
          }
          else
          {
            if (maxSpeed < 57)
              maxSpeed = 57;
          }
        }

        // Applied after every change to maxSpeed so the cap takes effect on the same tick.
        if (speed > maxSpeed)
          speed = maxSpeed;

        // bumpTimer 8 to 12 is the bump window. Outside it, a bump that just ended starts the hop
        // recovery.
        if (game.bumpTimer < 8 || game.bumpTimer > 12)
        {
          if (hitting)
          {
            hitting = false;
            bounceState = 1;
            impulse = 0;
          }
          // Phase 1 adds 0+2, 0+4 and so on to hopOffset until hopOffset is -2 or more before the
          // step, then sets impulse -6 for the rebound.
          if (bounceState == 1)
          {
            impulse += 2;
            if (hopOffset >= -2)
            {
              bounceState = 2;
              impulse = -6;
            }
            if (bombHolder == 1)
              Game.bombY += impulse;
            hopOffset += impulse;
          }
          else if (bounceState == 2)
          {
            // Rebound trace: impulse -6 becomes -3, moving the car up 3; then 0; on the next tick
            // impulse is not negative, so hopOffset resets to 0.
            if (impulse < 0)
            {
              impulse += 3;
            }
            else
            {
              hopOffset = 0;
            }
            hopOffset += impulse;
            if (bombHolder == 1)
              Game.bombY += impulse;
          }
          if (tilt < 0)
            tilt += 4;
          else if (tilt > 0)
            tilt -= 1;
        }
        else if (posX > game.rowX[99] && posX < (game.roadWidths[99] + game.rowX[99]))
        {
          // The upward impulse is set once per bump: -10 or -12 by car type, -16 or -20 while
          // pitting.
          if (!hitting)
          {
            switch (game.carType)
            {
              case 0 :
                impulse = -10;
                if (Game.pitting)
                  impulse = -16;
                break;
              default :
                impulse = -12;
                if (Game.pitting)
                  impulse = -20;
                break;
            }
            hitting = true;
          }
          if (game.bumpTimer <= 10)
          {
            // Impulse shrinks by 1 per tick but never turns positive here, so the car keeps rising
            // until the window ends.
            if (impulse < 0)
              impulse++;
            if (bombHolder == 1)
              Game.bombY += impulse;
            hopOffset += impulse;
            shadowY += impulse;
          }
          else
          {
            if (impulse < 0)
              impulse++;
            if (bombHolder == 1)
              Game.bombY += impulse;
            hopOffset += impulse;
          }
        }

        // Recomputed every driving tick, so baseY 52 with tilt -4 puts the shadow at 54.
        shadowY = (short) (baseY + 2 + 4 + tilt);

        // Turning faster than 3 drops the sprite by one pixel.
        if ((Math.abs(lateralSpeed) > 3))
        {
          posY = (short) ((baseY) + hopOffset + 1);
        }
        else
        {
          posY = (short) ((baseY) + hopOffset);
        }

        // Events ending in 5 or 6 (a bump), and event 7, pass the bomb. The pass runs only when
        // hitCooldown is 0 and resets it to 5. Going from 1 to 2 needs the bomb landed; going
        // from 2 to 1 does not. Event 7 also costs 10 speed per tick above speed 10.
        if (game.pendingEvent % 10 == 5)
        {
          if (game.hitCooldown == 0)
          {
            // The bomb state is cleared when no pass happens, for example when holder 1 has no
            // landed bomb or the holder is 0. A negative pendingEvent gives a negative remainder,
            // so it matches neither 5 nor 6.
            if (bombHolder == 1 && Game.bombState == 1)
              bombHolder = 2;
            else if (bombHolder == 2)
              bombHolder = 1;
            else
              Game.bombState = 0;

            game.hitCooldown = 5;
          }
        }
        else if (game.pendingEvent % 10 == 6)
        {
          if (game.hitCooldown == 0)
          {
            if (bombHolder == 1 && Game.bombState == 1)
              bombHolder = 2;
            else if (bombHolder == 2)
              bombHolder = 1;
            else
              Game.bombState = 0;

            game.hitCooldown = 5;
          }
        }
        else if (game.pendingEvent == 7 && speed > 10)
        {
          // For example, speed 39 drops to 29. This happens on every tick event 7 is pending, even
          // while the pass is on cooldown.
          speed = (short) (speed - 10);
          if (game.hitCooldown == 0)
          {
            if (bombHolder == 1 && Game.bombState == 1)
              bombHolder = 2;
            else if (bombHolder == 2)
              bombHolder = 1;
            else
              Game.bombState = 0;

            game.hitCooldown = 5;
          }
        }

        // A skid replaces steering input for this tick's movement.
        if (skidAmount != 0)
        {
          lateralSpeed = skidAmount;
        }

        // Publishes who holds the bomb after this tick for the rest of the game.
        Game.bombHolder = bombHolder;

        // Move the car horizontally

        posX += (lateralSpeed) / 2;

        // Drift against the curve: curvature 2 at speed 39 gives 78 / 75 = 1 pixel per tick. The
        // product is computed as an int before the division.
        posX -= (curvature * speed / 75);

        // An odd skid such as 5 goes to 3, 1, then -1, which is clamped to 0 and also zeroes
        // lateralSpeed. An even skid reaches 0 directly and leaves lateralSpeed at its last value.
        if ((skidAmount > 0))
        {
          skidAmount -= 2;
          if ((skidAmount < 0))
          {
            skidAmount = 0;
            lateralSpeed = 0;
          }
        }
        else if ((skidAmount < 0))
        {
          skidAmount += 2;
          if ((skidAmount > 0))
          {
            skidAmount = 0;
            lateralSpeed = 0;
          }
        }

        // Above 10 gives frame 4, 6 to 10 gives 3, -6 to -10 gives 1, below -10 gives 0, anything
        // else 2.
        if (lateralSpeed > 5)
        {
          if (lateralSpeed > 10)
          {
            frame = 4;
          }
          else
          {
            frame = 3;
          }
          spriteOffset = 23 - 3;
        }
        else if (lateralSpeed < -5)
        {
          if (lateralSpeed < -10)
          {
            frame = 0;
          }
          else
          {
            frame = 1;
          }
          spriteOffset = 23 - 3;
        }
        else
        {
          frame = 2;
          spriteOffset = 23 - 3;
        }

        // Compared with the speed at the start of the tick, so only a net gain counts.
        accelerating = (speed > previousSpeed);

      break;

      // The car is held at speed 0 while stateTimer rises on even ticks. Each of those ticks
      // returns early, so the outcome needs about ten calls.
      case 2 :
        // Round is over
        accelerating = false;
        speed = 0;
        if ((stateTimer < 5) && (tickCount % 2 == 0))
        {
          stateTimer++;
          return;
        }

        if (stateTimer >= 5)
        {

          // A finished round turns the statistics into results and moves the game to state 5.
          if (finished)
          {

            // hitCount is turned into a hit percentage, for example 7 of 20 shots gives 35. With no
            // shots it is set to 0 rather than dividing by zero.
            if (game.shotsFired != 0)
              game.hitCount = (short) (100 * game.hitCount / game.shotsFired);
            else
              game.hitCount = 0;

            // Integer division. tick 400 divides speedSum by 36. tick 40 to 49 gives 0
            // and skips the division. Below 40 the divisor is negative, so the result goes
            // negative and is clamped to 0 below.
            if ((game.tick / 10 - 4) != 0)
              game.speedSum /= (game.tick / 10 - 4);

            // Example: speedSum 3600 with tick 400 becomes 100, then 400.
            game.speedSum *= 4;

            if (game.speedSum < 0)
              game.speedSum = 0;

            // Clears the selection and panel size before the game switches to state 5.
            game.selection = 0;
            game.panelHeight = 0;
            game.panelWidth = 0;
            game.gameState = 5;
            Game.playSound(11);
            return;
          }
          else
          {
            // When not finished, the bomb on the car ends the round. Otherwise the car restarts driving.
            if (bombHolder == 1)
            {
              game.gameState = 5;
              Game.playSound(11);
              return;
            }
            else
            {
              // Put the player back into the race
              if (game.carType == 0)
                maxSpeed = 39;
              else
                maxSpeed = 47;
              lateralSpeed = 0;
              speed = 0;
              frame = 0;
              hopOffset = 0;
              sway = 0;
              stateTimer = 0;
              state = 1;// normal
              return;
            }

          }
        }

    }
  }
}
