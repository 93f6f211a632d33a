/*
 * Runs one level of the game. It loads the level's resources one step per tick while a loading
 * page is shown. It then drives a state machine, held in the static state field, through play,
 * scripted route playback, message curtains, confirmation dialogs, the pause, help and options
 * menus, and a closing sequence. update advances the current state each tick, paint draws it,
 * onMove handles keys and events, and onReset handles the pointer. All 84 bodies live in bodies in
 * draw order; sprites (34 actors, the player in slot 33 at load) and effects (50 turrets) hold the
 * same objects, and the reorder helpers keep each body's index equal to its position in bodies.
 * State changes go through setState, which only records pendingState, and applyState, which
 * commits it; requestState instead waits in nextState until the game's transition has finished.
 */
package unnamed;

/**
 * represents a level (the "map" in the classic level editor sense) with it's player, sprites, tilemap, etc...
 */

public final class GameScreen extends Component
{
  /**
   * Each per-level table in this class (levelData, levelAreaTimes, levelAreaSteps, hintMasks)
   * holds nine rows, indexed by Game.getLevelIndex.
   */
  public static final int getLevelCount()
  {
    return levelData.length;
  }

  public final TileGrid getMap()
  {
    return tileGrid;
  }

  public final PlayerActor getPlayer()
  {
    return player;
  }

  public final Vehicle getCar()
  {
    return car;
  }

  public final Actor[] getSprites()
  {
    return sprites;
  }

  /**
   * There is no bounds check, so idx must lie within the sprites array, which has 34 entries after
   * the second loading step.
   */
  public final Actor getSprite(int idx)
  {
    return sprites[idx];
  }

  public final Turret[] getEffects()
  {
    return effects;
  }

  /**
   * Counted turns decide the bonus trigger in update, which fails with fewer than 6. In the
   * driving level's first area, areaTurns also counts, so a retry after a failed bonus can restore
   * turns from it. Setting medalBlink to 0 restarts the 2000 ms medal blink drawn by paintMedals.
   */
  public final void resetTurn()
  {
    if (isDriving() && area == 0)
      areaTurns++;
    turns++;
    medalBlink = 0;
  }

  /**
   * Shared playfield geometry, set by the constructor. screenH leaves out the 15-pixel strip at
   * the bottom where the soft keys are drawn. halfH and marginTop are both three quarters of
   * screenH: getOffsetY puts the camera point three quarters of the way down the view, and
   * marginBottom is the quarter below it.
   */
  private static int screenW;
  private static int screenH;
  private static int halfW;
  private static int halfH;
  private static int marginTop;
  private static int marginBottom;

  /**
   * Text shown in the HUD timer box, rebuilt from Game.formatTime on every play tick while the
   * area has a timer.
   */
  private static Dialog dialog = null;

  /**
   * Committed state, written only by applyState. Values handled here: 1 level page after loading,
   * 2 leaving the level, 4 confirmation dialog, 5 re-entering the current area, 6 play, 7 route
   * playback, 8 message under the curtain, 9 level complete, 10 a page opened from the help menu,
   * 11 help menu, 12 options menu, 13 the closing sequence.
   */
  public static int state = 0;
  private int stateTime;
  /**
   * Deferred state from requestState and nextIntroStep. update applies it only when the game
   * reports no transition running and the transition done, then sets it back to 0, so 0 means
   * nothing is deferred.
   */
  private int nextState = 0;
  /**
   * Handed to Game.exitTo when state 2 is applied; leave always sets leaveMode to 1 and leaveStep
   * to its argument.
   */
  private int leaveMode = 0;
  private int leaveStep = -1;
  /**
   * Set when the area countdown reaches zero; the next unpaused play tick turns it into the
   * time-over dialog.
   */
  private boolean timeOver = false;
  /**
   * onEnter sets -1 and every enterArea adds one, so the first entry of a level leaves it at 0.
   */
  public static int respawnCount = 0;
  /**
   * Stealth level bookkeeping. watchers counts the bodies currently reporting through addWatcher.
   * alarmLevel grows by dt per watcher up to 10000, where alarmTriggered is set, and more than 3
   * detections also end the attempt; resetAlarm clears all of these.
   */
  private boolean alarmTriggered = false;
  private int detections;
  public static int totalDetections;
  private int watchers;
  private int alarmLevel;
  private int alarmBlink;
  private int detectionBlink;
  /**
   * bonusFailed is set when the bonus trigger (message 175) is touched with fewer than 6 turns,
   * bonusReached when it passes; each one changes how the dialog and curtain answers in onMove
   * continue.
   */
  private boolean bonusFailed;
  private boolean bonusReached;
  // set and read only by PlayerActor's stomp
  private boolean highway;
  /**
   * Pending medal change for the driving level: 4 restores the medals saved on leaving area 1, and
   * 8 clears them. paintMedalReset acts on it during the next HUD paint while medalResetPending is
   * set.
   */
  private int medalReset;
  private boolean medalResetPending;

  // per-level resource table
  private static int[][] levelData = {{92, 115, -1, -1, 2, 52, -1, -1, 25359112, 4, 2, 124, 104872643}, {67, 116, -1, -1, 0, 53, -1, -1, 29029128, 4, 2, 125, 241285827}, {69, 118, -1, -1, 2, 54, -1, -1, 27226904, 4, 2, 126, 124906183}, {194, 195, -1, -1, 3, 55, -1, -1, 25192736, 4, 2, 196, 100673226}, {110, 119, -1, -1, 4, 56, -1, -1, 25326856, 4, 2, 128, 106965698}, {111, 120, -1, -1, 1, 57, -1, -1, 27096344, 4, 2, 129, 133292742}, {112, 121, -1, -1, 4, 58, -1, -1, 58746176, 4, 2, 130, 100802770}, {113, 122, -1, -1, 1, 59, -1, -1, 64877848, 4, 2, 131, 133952198}, {114, 123, -1, -1, 4, 60, -1, -1, 58746240, 4, 2, 132, 100802791}};
  /**
   * Per-area values for the current level. -1 means no time limit, -2 marks a car area, and any
   * other value is a countdown in seconds: spawnObjects turns 180 into 180000 ms plus any time
   * carried from the previous area.
   */
  private static short[] areaTimes;
  /**
   * Per-area route index, copied into exitStep, which is played when the area's timer runs out; -1
   * plays nothing.
   */
  private byte[] areaSteps;
  /**
   * One row per level with one entry per area, copied into areaTimes by startLevel. Level 1, for
   * example, gives its first area 180 seconds and its second 120.
   */
  private static short[][] levelAreaTimes = { 
      {-1 }, { 180, 120 }, { -1, -1 }, { -2 }, { -1, -2 }, { -1, -1, -1 }, { -2 }, { 180, 180 }, { -2 } 
  };
  /**
   * One row per level, copied into areaSteps by startLevel.
   */
  private static byte[][] levelAreaSteps = { 
      {-1 }, { 4, 6 }, { -1, -1, -1 }, { -1 }, { -1, -1 }, { -1, -1, -1 }, { -1, -1 }, { -1, -1 }, { -1, -1 } 
  };

  private TileGrid tileGrid = null; 
  private PlayerActor player; 
  private Vehicle car; 
  private Actor[] sprites; 
  /**
   * Every actor and turret, in the order they are painted and hit-tested. sendAbovePlayer,
   * sendBehindPlayer, sendToBack and sendToFront move entries relative to the player's index.
   */
  private Body[] bodies;
  private Turret[] effects; 
  /**
   * Byte counter; in this class it is read only by the bonus check against 6 and by the turn count
   * in showBonus.
   */
  private byte turns;
  private byte areaTurns;
  private int savedMedals;
  /**
   * Position in the closing sequence: introStep runs from 0 to introSteps - 1, and each step lasts
   * introDuration ms of introTime. introWaiting marks that a repaint was requested and that the
   * next apply of state 13 should move to the following step.
   */
  private int introStep = 0;
  private int introSteps = 9;
  private int introDuration = 3000;
  private int introTime = 0;
  private boolean introWaiting = false;
  private int introTextId = -1;

  /**
   * Milliseconds left before the next loading step. It is set to 64 after each step and to
   * Integer.MAX_VALUE once loading is done.
   */
  private int loadDelay;
  /**
   * Position in Game.resourceTable reached by the resource loading step. It is not rewound, so a
   * failed load retries the same entry.
   */
  private int loadIndex;
  /**
   * Model loaded from levelData column 4 and handed to the TileGrid constructor in the next step.
   */
  private Model target;
  private int pendingState = -1;
  /**
   * When not -1, the last loading step enters this state instead of calling startLevel.
   */
  private int initialState = -1;
  /**
   * Camera point last asked for by setCamera, before clamping; playRoute starts a route from it.
   */
  private int requestedX;
  private int requestedY;
  /**
   * Camera point in 16.16 world coordinates; it maps to screen column halfW and row halfH.
   */
  private int cameraX;
  private int cameraY;
  private int targetX;
  private int targetY;
  /**
   * Camera speed in 16.16 pixels per millisecond: 1966 is about 0.03 px/ms, and the caps 13107 and
   * 26214 are 0.2 and 0.4 px/ms.
   */
  private int speedX;
  private int speedY;
  private int lastSpeedX;
  private int lastSpeedY;
  /**
   * Body the camera follows instead of the player; bit 1 of focusAxes takes its x and bit 2 its y.
   */
  private Body focusBody;
  private int focusAxes;
  /**
   * Hit boxes registered through addHitBox since the last play tick. Each takes six ints (left,
   * top, right, bottom, mask, damage), there are at most 16, and the owner is kept in hitOwners.
   */
  private int[] hitBoxes;
  private Body[] hitOwners;
  private int hitCount;
  /**
   * Route being played in state 7. update compares routeTextId with the route's current text to
   * know when to rewrap it.
   */
  private Route route;
  private int routeTextId;
  private Ticker ticker = null;
  /**
   * First of the wrapped text pages shown in state 7; onMove advances it three pages at a time.
   */
  private int textPage = 0;
  /**
   * Route requested by playRoute while another route was playing. It starts once the curtain has
   * fully opened. Only one is held, so a later request replaces it.
   */
  private int queuedRoute = -1;
  /**
   * Black band at the top of the screen whose height moves from curtainFrom to curtainTo (0 and 48
   * pixels) over curtainDuration ms; see getCurtainHeight.
   */
  private boolean curtainActive;
  private int curtainTime;
  private int curtainDuration;
  private int curtainTo;
  private int curtainFrom;
  /**
   * Set once the finished route's soft keys are shown, so updateSoftKeys runs only once while the
   * route waits for the player.
   */
  private boolean routeWaiting = false;
  /**
   * Route played when the area timer expires; finishRoute also uses it to switch turrets when that
   * route ends.
   */
  private byte exitStep = 0;
  /**
   * Frame counter (0 to 31, advanced every 100 ms) and its timer, used for the screen flash drawn
   * while the car has status 16384.
   */
  private int flashFrame;
  private int flashTime;
  /**
   * Index of the current area in the tile grid's area records. It is static, so isCarArea and
   * getArea read it without an instance.
   */
  private static int area;

  /**
   * Milliseconds since the area was entered; setCamera blends the camera bounds during the first
   * 100.
   */
  private int areaTime;

  // routes of each level that are only played while hints are enabled
  private static short noHints = -32768;
  /**
   * One mask per level. When bit r is set, route r counts as a hint and plays only while hints are
   * enabled; update skips the mask test when the route id equals noHints.
   */
  private static short[] hintMasks = {21760, 38, 2, noHints, 1, noHints, noHints, noHints, noHints};

  /**
   * Blinking warnings: -1 is off, and other values pick the frame colour in paintHud. The health
   * and car warnings time out after 1000 ms; the timer warning lasts 2000 ms in its waiting phase
   * and 20000 ms as its final warning.
   */
  private byte healthWarning;
  private byte carWarning;
  private byte timerWarning;
  private byte alertLevel;
  private byte timerState;
  private boolean carActive;
  private boolean timerActive;
  /**
   * While coinFlying is set, a coin moves from the pickup point to the HUD coin icon as
   * coinFlyTime runs from 0 to 1000 ms.
   */
  private static boolean coinFlying;
  private int timerElapsed;
  private int timerCarry;
  private int healthWarnTime;
  private int carWarnTime;
  private int timerWarnTime;
  private int coinFlyTime;
  /**
   * Level total and current-area tally. commitKills adds the area tally into kills, and
   * spawnObjects clears the tally, so a retried area loses only its own kills.
   */
  public static int kills;
  private static int areaKills;
  private int coinX;
  private int coinY;
  private int coinDx;
  private int coinDy;
  /**
   * Same split as kills: areaCoins counts the current area and commitCoins moves it into coins.
   */
  public static int coins;
  private static int areaCoins;
  /**
   * Countdown length in ms for the current area; timerElapsed counts up to it.
   */
  private int timerLimit;
  /**
   * Bit b (1 to 8) is set when the medal shown in slot b was won; lastMedal is the slot that
   * blinks after a new one.
   */
  private int medals = 0;
  private int lastMedal = 0;
  private int medalBlink = 0;

  /**
   * HUD layout in pixels, measured from sprite widths in the last loading step.
   */
  private short healthBarWidth;
  private short carBarWidth;
  private short standX;
  private short standStep;
  private short standWidth;
  private short standRightX;
  private short counterX;
  private short counterCenterX;
  private short counterExtX;
  private short counterStep;
  private short counterWidth;
  public static boolean paused;
  private short[] pauseMenu;
  private short dialogTitle;
  private short dialogText;
  private short[] optionsMenu;
  private short[] helpMenu;
  /**
   * What the dialog does on the back and OK answers: 0 leaves the level, 1 restarts it, 2
   * continues or retries the area.
   */
  private byte backAction;
  private byte okAction;

  /**
   * Computes the static geometry from the game's size. With a height of 335, screenH is 320, halfH
   * and marginTop are 240 and marginBottom is 80. Bonus, turn and medal state start cleared here.
   */
  public GameScreen(Game game, int id)
  {
    super(game, id);

    SpriteCache cache = game.getSpriteCache();
    screenH = game.getHeight() - 15;

    screenW = game.getWidth();
    marginTop = halfH = (screenH >> 2) * 3;
    marginBottom = screenH >> 2;
    halfW = screenW >> 1;
    ticker = new Ticker(cache);
    turns = 0;
    areaTurns = 0;
    bonusFailed = false;
    bonusReached = false;

    medals = 0;
    medalReset = -1;
    medalResetPending = false;
  }

  /**
   * Resets the component timer so that update runs the loading steps from the first one, allocates
   * the 16-entry hit buffers, and commits state 1 at once. respawnCount starts at -1 because
   * startLevel's enterArea raises it to 0; the coin, kill and detection tallies start cleared.
   */
  public final void onEnter()
  {
    super.timer = 0;

    hitBoxes = new int[96];
    hitOwners = new Body[16];
    setState(1);

    applyState();
    respawnCount = -1;
    totalDetections = 0;
    resetCoins();
    resetKills();
  }

  /**
   * Leaving the screen during unpaused play pauses it, building the pause menu if needed.
   */
  public final void onExit()
  {
    if (state == 6 && !paused)
      pause();
  }

  public final void onTick()
  {
    super.game.stopMusic();
    super.game.setKeyMask(-4, 67108864);
  }

  /**
   * Draws the loading page while isReady is false, otherwise the view for the current state.
   * Menus, dialogs and the continue page are drawn over paintScene's shaded copy of the level.
   */
  public final void paint(ClipPainter g)
  {
    if (!isReady())
    {
      // loading screen
      Game loader;
      (loader = super.game).getSpriteCache().setColor(g, 0);
      g.fillRect(0, 0, loader.getWidth(), loader.getHeight());
      int[] level;
      // Example for the layout below on a screen 320 pixels high: top is 160 - 120 + 43 = 83, the
      // title sits at y 73 and the progress bar at y 301.
      int titleId = (level = levelData[loader.getLevelIndex()])[0];
      int textId = level[1];
      int headerId = level[11];
      int width = loader.getWidth();
      int height = loader.getHeight();
      int barWidth = width;
      int textWidth = width - 20;
      int left = width - barWidth >> 1;
      int barY = height - 25 + 6;
      int bottom = height - 25;
      int top = (height >> 1) - ((height >> 2) * 3 >> 1) + 43;
      Widgets.paintBackground(g, true, false);
      loader.drawString(1, titleId, loader.getCenterX(), top - 43 + 33, 3);
      int lines = loader.wrapText(headerId, textWidth);
      loader.setTextOffset(0);
      loader.drawWrappedText(left + 10, top, 20);
      // Height of the wrapped header, used to place the divider line and the text box below it.
      int textHeight = lines * (Messages.getLineHeight() + Messages.getLineSpacing());
      loader.getSpriteCache().setColor(g, 7);
      g.drawLine(0, top + textHeight - 2, width, top + textHeight - 2);
      g.drawLine(0, bottom, width, bottom);
      int textTop = top + textHeight + 3;
      loader.prepareTextBox(textWidth, bottom - textTop, textId);
      loader.drawTextBox(g, left + 10, textTop);
      // Timer 100 means loading is finished: soft keys replace the bar, and onMove waits for the
      // player to start.
      if (super.timer == 100)
      {
        super.game.drawSoftKeys(g, false);
        return;
      }
      loader.drawLoadingLabel(width >> 1, barY + 3);
      // The bar fill grows with the loading timer: at timer 49 on a 240-pixel bar, (49 + 1) * 240
      // / 100 gives 120 pixels.
      int progress = (super.timer + 1) * barWidth / 100;
      loader.getSpriteCache().setColor(g, 1);
      g.drawLine(left, barY + 1, left + barWidth, barY + 1);
      loader.getSpriteCache().setColor(g, 5);
      g.fillRect(left, barY, progress, 3);
      return;
    }

    // Clears the 15-pixel soft-key strip at the bottom before the state's own drawing.
    int height = super.game.getHeight() - 15;
    int width = game.getWidth();

    g.setColor(0);
    g.fillRect(0, height, width, 15);

    switch (state)
    {
    case 4:
      paintScene(g);

      Widgets.paintDialog(g, dialogTitle);
      super.game.drawSoftKeys(g, true);
      return;
    case 6:
    case 8:
      {
        paintTileMap(g);

        boolean flashing = false;

        // While the car reports status 16384, even flash frames cover the screen with one of three
        // colours chosen by flashFrame % 10 (0-3, 4-7, 8-9). Odd frames leave the level visible.
        // In either case the first pass of paintObjects then draws only the player and the
        // vehicles.
        if (carActive && !paused && this.car != null && this.car.getStatus() == 16384)
        {
          if ((flashFrame & 1) == 0)
          {
            if (flashFrame % 10 < 4)
              g.setColor(7004671);
            else if (flashFrame % 10 < 8)
              g.setColor(39321);
            else
              g.setColor(39423);

            g.fillRect(0, 0, super.game.getWidth(), super.game.getHeight());
          }

          flashing = true;
        }

        paintObjects(g, flashing);

        // State 8 draws the curtain and, once the curtain is fully closed, the wrapped message on
        // top of it.
        if (state == 8)
        {
          paintCurtain(g);
          if (isCurtainDone())
          {
            int x = super.game.getCenterX();
            super.game.drawWrappedText(x, 24, 3);
          }
        }
        else
        {
          paintHud(g);

          // Two sprites at the right edge, 25 pixels above and below the screen middle; onReset
          // turns taps near them into key codes 122 and 53.
          int upY = (super.game.getHeight() >> 1) - 25;
          SpriteCache cache;
          (cache = super.game.getSpriteCache()).drawSprite(g, 241, 0, super.game.getWidth(), upY);
          int downY = (super.game.getHeight() >> 1) + 25;
          cache.drawSprite(g, 240, 0, super.game.getWidth(), downY);
        }

        if (paused)
        {
          game.drawOverlay(Game.shade);
          Widgets.paintMenu(g, pauseMenu);
        }

        super.game.drawSoftKeys(g, paused);
        return;
      }
    case 7:
      {
        Game routeGame = super.game;
        g.setClip(0, 32, routeGame.getWidth(), routeGame.getHeight() - 32 - 15);
        paintTileMap(g);

        KeyframeTrack shown = route.getTrack();
        if (shown.showObjects)
          paintObjects(g, false);
        if (route.getTrack().showPlayer)
          player.paint(g);

        TileGrid map;
        int xAdj = -((map = tileGrid).scrollX >> 16); 
        int yAdj = -(map.scrollY >> 16); 

        Route current = route;
        int time = current.time - current.startTime;
        KeyframeTrack keyframes = current.getTrack();
        // Animated route sprites. Each uses ten keys: 2-3 start x and y, 4-5 end x and y, 6 start
        // time, 7 duration, and 8 the extra time it lingers, with times relative to the route's
        // start time.
        for (int idx = 0; idx < keyframes.spriteCount; ++idx)
        {
          boolean show = false;
          if (keyframes.isShown(idx))
          {
            int off = 10 * idx;
            short start = keyframes.keys[off + 6];
            short dur = keyframes.keys[off + 7];
            short stop = keyframes.keys[off + 8];

            int offset = time - start;
            // A sprite stays visible until dur + stop ms after its start, or for the whole track
            // when that span reaches the track's duration.
            if (start + dur + stop >= keyframes.duration)
              show = true;
            else if (offset < dur + stop)
              show = true;
            new StringBuffer().append("showAnim: ").append(show).append(", time= ").append(time).toString();
          }

          if (show)
          {
            int x;
            if (idx >= 0 && idx < keyframes.spriteCount)
            {
              int off = 10 * idx;
              short min = keyframes.keys[off + 2];
              short max = keyframes.keys[off + 4];
              short from = keyframes.keys[off + 6];
              int till = from + keyframes.keys[off + 7];
              // w is the elapsed share of the move as a 16.16 weight, and x blends the two ends
              // with it. With min 10, max 50 and w 0x8000 (half way), x is 30.
              int w = FixedMath.progress(from << 16, till << 16, time << 16);
              x = FixedMath.mul(min << 16, 0x10000 - w) + FixedMath.mul(max << 16, w) >> 16;
            }
            else
            {
              x = -1;
            }

            int y;
            if (idx >= 0 && idx < keyframes.spriteCount)
            {
              int off = 10 * idx;
              short min = keyframes.keys[off + 3];
              short max = keyframes.keys[off + 5];
              short from = keyframes.keys[off + 6];
              int till = from + keyframes.keys[off + 7];
              int w = FixedMath.progress(from << 16, till << 16, time << 16);
              y = FixedMath.mul(min << 16, 0x10000 - w) + FixedMath.mul(max << 16, w) >> 16;
            }
            else
            {
              y = -1;
            }

            current.spriteCache.drawAnimation(g, current.animationIds[idx], x + xAdj, y + yAdj);
          }
        }

        g.setClip(0, 0, routeGame.getWidth(), routeGame.getHeight());

        // fade level of the current track
        int fadeTime = route.time - route.startTime;
        KeyframeTrack fadeTrack = route.getTrack();
        int darkness;
        fades:
        {
          // Each fade uses six ints: 0 peak darkness, 1 start time, 2 fade-in, 3 hold, 4 fade-out,
          // 5 type. The first fade whose span contains the time wins, a nonzero type gives 0, and
          // with no match the darkness is 0.
          if (fadeTrack.fadeCount > 0)
          {
            for (int i = 0; i < fadeTrack.fadeCount; ++i)
            {
              int start = 6 * i;
              int at = fadeTrack.fades[start + 1];
              int in = fadeTrack.fades[start + 2];
              int hold = fadeTrack.fades[start + 3];
              int out = fadeTrack.fades[start + 4];
              if (fadeTime >= at && fadeTime < at + in + hold + out)
              {
                int type = fadeTrack.fades[start + 5];
                int level = fadeTrack.fades[start];

                int value;
                // Example: with level 200, start 1000 and fade-in 500, at time 1250 the ramp gives
                // (1250 - 1000) * 200 / 500 = 100.
                if (type != 0)
                  value = 0;
                else if (fadeTime >= at + in + hold)
                  value = level - (fadeTime - at - in - hold) * level / out;
                else if (fadeTime >= at + in)
                  value = level;
                else
                  value = (fadeTime - at) * level / in;

                darkness = value;
                break fades;
              }
            }
          }
          darkness = 0;
        }

        if (darkness > 0)
        {
          // Darkness becomes a grey tint with equal channels: darkness 100 gives 155 per channel,
          // 0x9B9B9B.
          int color = 255 - darkness & 0xFF;
          routeGame.fillOverlay(Game.shade, 0, routeGame.getWidth(), routeGame.getHeight(), color << 16 | color << 8 | color);
        }

        if (curtainActive)
          paintCurtain(g);

        // Route text is drawn once the curtain is fully closed, unless the text id is -1 or 0. A
        // visible ticker icon moves the text right by half the icon's width, and at most three
        // pages are drawn, starting at textPage.
        if (state == 7 && isCurtainDone() && route.getTextId() != -1 && route.getTextId() != 0)
        {
          int y = (Messages.getFontHeight() >> 1) - 1 + 24;

          int x = routeGame.getCenterX();
          if (ticker.visible)
          {
            int half = routeGame.getSpriteCache().getSpriteWidth(ticker.spriteId, 0) >> 1;
            routeGame.getWidth();
            x += half;

            ticker.paint(g, half + 8, 24);
          }

          int pages;
          if ((pages = routeGame.getPageCount() - textPage) > 3)
            pages = 3;
          routeGame.drawTextPages(x, y, 3, textPage, pages);
        }

        g.setClip(0, routeGame.getHeight() - 15, routeGame.getWidth(), 15);

        routeGame.drawSoftKeys(g, true);
        g.setClip(0, 0, routeGame.getWidth(), routeGame.getHeight());
        return;
      }
    case 10:
      paintScene(g);
      game.drawSoftKeys(g, false);
      game.drawContinue(g);
      return;
    case 11:
      paintScene(g);
      Widgets.paintMenu(g, helpMenu);
      game.drawSoftKeys(g, false);
      return;
    case 12:
      paintScene(g);
      Widgets.paintOptionsMenu(g, optionsMenu, true, true);
      game.drawSoftKeys(g, false);
      break;
    case 13:
      {
        SpriteCache cache;
        (cache = super.game.getSpriteCache()).setColor(g, 0);
        g.fillRect(0, 0, super.game.getWidth(), super.game.getHeight());

        // Closing sequence frames: pictures go in the band from y 15 to 99, and text is centred in
        // the space below it; steps 7 and 8 draw text only.
        switch (introStep)
        {
        case 0:
          super.game.drawWrappedText(super.game.getCenterX(), 99 + (super.game.getHeight() - 99 >> 1), 3);
          break;
        case 1:
        case 2:
          cache.setColor(g, 21);
          g.fillRect(0, 15, super.game.getWidth(), 84);
          super.game.drawWrappedText(super.game.getCenterX(), 99 + (super.game.getHeight() - 99 >> 1), 3);
          break;
        case 3:
        case 4:
          g.setClip(0, 15, super.game.getWidth(), 84);
          cache.drawSprite(g, 0, 0, 0, 0);
          g.setClip(0, 0, super.game.getWidth(), super.game.getHeight());
          super.game.drawWrappedText(super.game.getCenterX(), 99 + (super.game.getHeight() - 99 >> 1), 3);
          break;
        case 5:
          g.setClip(0, 15, super.game.getWidth(), 84);
          cache.drawSprite(g, 0, 0, 0, 0);
          cache.drawSprite(g, 56, 0, super.game.getCenterX(), 15);
          g.setClip(0, 0, super.game.getWidth(), super.game.getHeight());
          break;
        case 6:
          g.setClip(0, 15, super.game.getWidth(), 84);
          cache.drawSprite(g, 0, 0, 0, 0);
          cache.drawSprite(g, 56, 0, super.game.getCenterX(), 15);
          g.setClip(0, 0, super.game.getWidth(), super.game.getHeight());
          super.game.drawWrappedText(super.game.getCenterX(), 99 + (super.game.getHeight() - 99 >> 1), 3);
          break;
        case 7:
        case 8:
          super.game.drawWrappedText(super.game.getCenterX(), super.game.getTextY(), 3);
          break;
        default:
          break;
        }

        game.drawSoftKeys(g, false);
        return;
      }
    default:
      break;
    }
  }

  /**
   * The level as drawn behind menus and dialogs: tile map, bodies and HUD, then Game.shade over
   * all of it.
   */
  private void paintScene(ClipPainter g)
  {
    paintTileMap(g);

    paintObjects(g, false);

    paintHud(g);

    super.game.drawOverlay(Game.shade);
  }

  /**
   * Moves the closing sequence on. Before the last step it repaints the region that changes next
   * and sets introWaiting and nextState 13; update then re-applies state 13 after the game's
   * transition, and applyState advances introStep because introWaiting is set. After the last step
   * the music stops and state 9 is taken.
   */
  private void nextIntroStep()
  {
    introWaiting = false;
    if (introStep < introSteps - 1)
    {
      boolean showing = false;
      switch (introStep + 1)
      {
      case 1:
        showing = true;
        super.game.repaintArea(15, super.game.getWidth(), 84);
        break;
      case 2:
        showing = true;
        super.game.repaintArea(99, super.game.getWidth(), super.game.getHeight() - 99);
        break;
      case 3:
        showing = true;
        super.game.repaintArea(15, super.game.getWidth(), 84);
        break;
      case 4:
        showing = true;
        super.game.repaintArea(99, super.game.getWidth(), super.game.getHeight() - 99);
        break;
      case 5:
        super.game.repaintArea(15, super.game.getWidth(), 84);
        showing = true;
        break;
      case 6:
        showing = true;
        super.game.repaintArea(99, super.game.getWidth(), super.game.getHeight() - 99);
        break;
      case 7:
        super.game.repaintArea(0, super.game.getWidth(), super.game.getHeight());
        showing = true;
        break;
      case 8:
        super.game.repaintArea(0, super.game.getWidth(), super.game.getHeight());
        showing = true;
        break;
      default:
        break;
      }
      // update applies nextState only once the transition is over; a repaint is requested here
      // unless one is already running.
      if (showing)
      {
        introWaiting = true;
        nextState = 13;  
        if (!super.game.isPainting())
        {
          nextState = 13;
          super.game.requestRepaint();
        }
      }
      else
      {
        introStep++;
        startIntroStep();
      }
    }
    else
    {
      super.game.stopMusic();
      setState(9);
    }
    introTime = 0;
  }

  /**
   * Sets the duration and text for introStep and wraps the text 20 pixels narrower than the
   * screen; steps outside 0 to 8 leave introTextId at -1.
   */
  private void startIntroStep()
  {
    introTime = 0;
    introTextId = -1;
    super.game.setTextOffset(0);
    switch (introStep)
    {
    case 0:
      introDuration = 3000;
      introTextId = 218;
      break;

    case 1:
      introDuration = 8000;
      introTextId = 218;
      break;

    case 2:
      introDuration = 5000;
      introTextId = 219;
      break;

    case 3:
      introDuration = 18000;
      introTextId = 220;
      break;

    case 4:
      introDuration = 10000;
      introTextId = 221;
      break;

    case 5:
      introDuration = 3000;
      introTextId = 222;
      break;

    case 6:
      introDuration = 30000;
      introTextId = 222;
      break;

    case 7:
      introDuration = 30000;
      introTextId = 223;
      break;

    case 8:
      introDuration = 3000;
      introTextId = 224;
      break;

    default:
      break;
    }
    super.game.wrapText(introTextId, super.game.getWidth() - 20);
  }

  /**
   * Draws the active, visible bodies that are in view, in bodies order. It then draws once more
   * the non-player, non-vehicle sprites with flag 8, so they land on top, and lets type -4 sprites
   * draw their overlay. The caller's clip is restored at the end.
   */
  private void paintObjects(ClipPainter g, boolean onlyVehicles)
  {
    int count = bodies.length;
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.setClip(0, 0, screenW, screenH);

    for (int i = 0; i < count; i++)
    {
      Body s;
      if ((s = bodies[i]).isActive() && s.isVisible() && isOnScreen(s))
      {
        int tId = s.getType();
        // During a route whose track hides the player, the player and body types -8 to -13 are
        // skipped; with onlyVehicles set, only types -1, 0, 1 and 2 are drawn.
        if ((state != 7 || route.getTrack().showPlayer
            || tId != -1 && tId != -8 && tId != -9 && tId != -10 && tId != -11 && tId != -12 && tId != -13)
            && (!onlyVehicles || tId == -1 || tId == 0 || tId == 1 || tId == 2))
        {
          s.paint(g);
        }
      }
    }

    for (int i = 0; i < sprites.length; i++) 
    {
      Body s;
      int tId;
      if ((tId = (s = sprites[i]).getType()) != -1 && tId != 0 && tId != 1 && tId != 2)
      {
        if (s.isActive() && s.isVisible() && isOnScreen(s) && s.hasFlag(8))
        {
          s.paint(g);
        }

        if (tId == -4)
          ((Config) s).paintOverlay(g);
      }
    }

    g.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws the tile map with the camera at the view centre; scrollX and scrollY become the world
   * position of the view's top-left corner in 16.16.
   */
  private void paintTileMap(ClipPainter g)
  {
    TileGrid s = this.tileGrid;

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    g.setClip(0, 0, screenW, screenH);

    try
    {
      s.scrollX = cameraX - (halfW << 16);
      s.scrollY = cameraY - (halfH << 16);

      int clipX2 = g.getClipX();
      int clipY2 = g.getClipY();
      int clipW2 = g.getClipWidth();
      int clipH2 = g.getClipHeight();
      int left = s.scrollX >> 16;
      int top = s.scrollY >> 16;
      if (s.buffered)
      {
        // scrolls the wrapped back buffer and repaints only the uncovered strips
        ClipPainter gg = s.bufferPainter;
        // Shift in pixels since the last frame. The buffer wraps in both directions, and wrapX and
        // wrapY mark where the view's top-left corner sits inside it.
        int xshift = left - s.lastX; 
        int yshift = top - s.lastY;

        // A dirty buffer, or a jump wider or taller than the buffer, falls through to a full
        // repaint with the wrap origin reset to 0.
        if (!s.dirty && Math.abs(xshift) <= s.width && Math.abs(yshift) <= s.height)
        {
          int x = s.wrapX + xshift;

          // Horizontal strips are painted at the old lastY, since the vertical shift is handled
          // afterwards, and each strip is split at wrapY into two row ranges. Example with width
          // 240, wrapX 200 and xshift 60: x is 260, past the edge, so 40 columns go at buffer x
          // 200 and 20 at buffer x 0, and wrapX becomes 20.
          if (xshift > 0)
          {
            int a = left + s.width - xshift;

            if (x > s.width)
            {
              s.paintTiles(gg, a, s.lastY, s.wrapX, s.wrapY, s.width - s.wrapX, s.height - s.wrapY);
              s.paintTiles(gg, a, s.lastY + s.height - s.wrapY, s.wrapX, 0, s.width - s.wrapX, s.wrapY);

              int b = a + (s.width - s.wrapX);
              s.paintTiles(gg, b, s.lastY, 0, s.wrapY, x - s.width, s.height - s.wrapY);
              s.paintTiles(gg, b, s.lastY + s.height - s.wrapY, 0, 0, x - s.width, s.wrapY);
              x -= s.width;
            }
            else
            {
              s.paintTiles(gg, a, s.lastY, s.wrapX, s.wrapY, xshift, s.height - s.wrapY);
              s.paintTiles(gg, a, s.lastY + s.height - s.wrapY, s.wrapX, 0, xshift, s.wrapY);
            }
          }
          else if (xshift < 0)
          {
            // Moving left past the buffer's left edge splits the exposed columns between the start
            // of the buffer and its end, and wrapX becomes width + x.
            if (x < 0)
            {
              int a = s.lastX - s.wrapX;
              s.paintTiles(gg, a, s.lastY, 0, s.wrapY, s.wrapX, s.height - s.wrapY);
              s.paintTiles(gg, a, s.lastY + s.height - s.wrapY, 0, 0, s.wrapX, s.wrapY);

              int b = a + x;
              s.paintTiles(gg, b, s.lastY, s.width + x, s.wrapY, -x, s.height - s.wrapY);
              s.paintTiles(gg, b, s.lastY + s.height - s.wrapY, s.width + x, 0, -x, s.wrapY);
              x = s.width + x;
            }
            else
            {
              s.paintTiles(gg, left, s.lastY, x, s.wrapY, -xshift, s.height - s.wrapY);
              s.paintTiles(gg, left, s.lastY + s.height - s.wrapY, x, 0, -xshift, s.wrapY);
            }
          }
          s.wrapX = x;

          // Vertical strips use the new left and the updated wrapX, and each is split at wrapX
          // into two column ranges.
          int y = s.wrapY + yshift;

          if (yshift > 0)
          {
            int a = top + s.height - yshift;
            if (y > s.height)
            {
              s.paintTiles(gg, left, a, s.wrapX, s.wrapY, s.width - s.wrapX, s.height - s.wrapY);
              s.paintTiles(gg, left + s.width - s.wrapX, a, 0, s.wrapY, s.wrapX, s.height - s.wrapY);

              int b = a + (s.height - s.wrapY);
              s.paintTiles(gg, left, b, s.wrapX, 0, s.width - s.wrapX, y - s.height);
              s.paintTiles(gg, left + s.width - s.wrapX, b, 0, 0, s.wrapX, y - s.height);
              y -= s.height;
            }
            else
            {
              s.paintTiles(gg, left, a, s.wrapX, s.wrapY, s.width - s.wrapX, yshift);
              s.paintTiles(gg, left + s.width - s.wrapX, a, 0, s.wrapY, s.wrapX, yshift);
            }
          }
          else if (yshift < 0)
          {
            if (y < 0)
            {
              int a = s.lastY - s.wrapY;
              s.paintTiles(gg, left, a, s.wrapX, 0, s.width - s.wrapX, s.wrapY);
              s.paintTiles(gg, left + s.width - s.wrapX, a, 0, 0, s.wrapX, s.wrapY);

              int b = a + y;
              s.paintTiles(gg, left, b, s.wrapX, s.height + y, s.width - s.wrapX, -y);
              s.paintTiles(gg, left + s.width - s.wrapX, b, 0, s.height + y, s.wrapX, -y);
              y = s.height + y;
            }
            else
            {
              s.paintTiles(gg, left, top, s.wrapX, y, s.width - s.wrapX, -yshift);
              s.paintTiles(gg, left + s.width - s.wrapX, top, 0, y, s.wrapX, -yshift);
            }
          }
          s.wrapY = y;
        }
        else
        {
          s.dirty = false;
          s.paintTiles(gg, left, top, 0, 0, s.width, s.height);
          s.wrapX = 0;
          s.wrapY = 0;
        }
        // The four drawModel calls put the buffer's quadrants back in view order, so the part
        // right of and below the wrap origin lands at the top-left of the screen.
        int x2 = s.width - s.wrapX;
        int y2 = s.height - s.wrapY;
        gg.setClip(0, 0, s.width, s.height);
        g.drawModel(s.buffer, s.wrapX, s.wrapY, x2, y2, 0, 0, 0, false);
        g.drawModel(s.buffer, 0, s.wrapY, s.wrapX, y2, 0, x2, 0, false);
        g.drawModel(s.buffer, s.wrapX, 0, x2, s.wrapY, 0, 0, y2, false);
        g.drawModel(s.buffer, 0, 0, s.wrapX, s.wrapY, 0, x2, y2, false);
        s.lastX = left;
        s.lastY = top;
      }
      else
      {
        // Without a buffer, tiles are painted straight into g, with the clip cut to the grid's
        // width and height.
        int clipLeft = clipX2;
        int clipTop = clipY2;
        int clipWidth = clipW2;
        int clipHeight = clipH2;
        if (clipLeft < 0)
          clipLeft = 0;
        if (clipTop < 0)
          clipTop = 0;
        if (clipLeft + clipWidth > 0 + s.width)
          clipWidth -= (clipLeft + clipWidth) - (0 + s.width);
        if (clipTop + clipHeight > 0 + s.height)
          clipHeight -= (clipTop + clipHeight) - (0 + s.height);

        s.paintTiles(g, left, top, clipLeft, clipTop, clipWidth, clipHeight);
      }

      g.setClip(clipX2, clipY2, clipW2, clipH2);
      g.setClip(clipX, clipY, clipW, clipH);
      return;
    }
    catch (Exception e)
    {
      new StringBuffer().append("renderTileMap Exception = ").append(e).toString();
      return;
    }
  }

  /**
   * Pointer handling for play and the two menus. In play, taps on the right-edge arrows send key
   * codes 122 and 53, and any other touch becomes a key chosen by where it lies around the player.
   */
  public final void onReset() 
  {
    switch (state)
    {
    case 6:
      {
        // Pending pointer and key state is dropped once whenever Game.pointerDirty is set.
        if (Game.pointerDirty)
        {
          Game.resetPointer();
          Game.resetKeys();
          Game.pointerDirty = false; 
        }

        if (paused)
        {
          Widgets.handlePointer(pauseMenu, true);
          return;
        }

        int upY = (super.game.getHeight() >> 1) - 25;
        int downY = (super.game.getHeight() >> 1) + 25;

        if (contains(Game.pointerX, Game.pointerY, super.game.getWidth() - 25, upY - 25, super.game.getWidth(), upY + 25))
        {
          super.game.keyPressed(122);
          return;
        }
        if (contains(Game.pointerX, Game.pointerY, super.game.getWidth() - 25, downY - 25, super.game.getWidth(), downY + 25))
        {
          super.game.keyPressed(53);
          return;
        }

        // touch pad around the hero
        int width = super.game.getWidth();
        int bottom = super.game.getHeight() - 15;
        int heroX = getOffsetX() + (player.posX >> 16);
        int heroY = getOffsetY() + (player.posY >> 16);

        // The pad is a square padSize pixels wide, starting 30 pixels left of the hero and ending
        // at the hero's y; while hanging, it moves down by its own size. Example: a standing hero
        // at screen (120, 200) gives x 90 to 150 and y 140 to 200, and a touch at (60, 100) is
        // up-left and sends 49.
        int padSize = player.isCrouching() ? 40 : 60; 
        if (player.isHanging())
          heroY += padSize;

        int x1 = heroX - 30;
        int y1 = heroY - padSize;
        int x2 = x1 + padSize;
        int y2 = y1 + padSize;
        int key;

        // Bounds are strict, so a touch exactly on an edge sends key 0. The region above the pad
        // runs down to y2, but the pad itself is tested first.
        if (Game.pointerX > x1 && Game.pointerX < x2 && Game.pointerY > y1 && Game.pointerY < y2)
          key = 53;
        else if (Game.pointerX > 0 && Game.pointerX < x1 && Game.pointerY > 0 && Game.pointerY < y1)
          key = 49;
        else if (Game.pointerX > x1 && Game.pointerX < x2 && Game.pointerY > 0 && Game.pointerY < y2)
          key = 50;
        else if (Game.pointerX > x2 && Game.pointerX < width && Game.pointerY > 0 && Game.pointerY < y1)
          key = 51;
        else if (Game.pointerX > 0 && Game.pointerX < x1 && Game.pointerY > y1 && Game.pointerY < bottom)
          key = 52;
        else if (Game.pointerX > x2 && Game.pointerX < width && Game.pointerY > y1 && Game.pointerY < bottom)
          key = 54;
        else if (Game.pointerX > x1 && Game.pointerX < x2 && Game.pointerY > y2 && Game.pointerY < bottom)
          key = 56;
        else
          key = 0;

        // The same mapping serves press and release, so lifting the pointer releases the key for
        // wherever it now lies.
        if (Game.pointerDown)
        {
          super.game.keyPressed(key);
          return;
        }
        super.game.keyReleased(key);
        return;
      }
    case 11:
      Widgets.handlePointer(helpMenu, true);
      return;
    case 12:
      Widgets.handlePointer(optionsMenu, true);
      break;
    default:
      break;
    } 
  }

  /**
   * Inclusive on all four edges.
   */
  private static boolean contains(int px, int py, int x1, int y1, int x2, int y2)
  {
    if (px >= x1 && px <= x2 && py >= y1 && py <= y2)
      return true;
    return false;
  }

  /**
   * Routes keys and events by state. While paused it drives the help menu (11), the options menu
   * (12), the page opened from help (10) and the pause menu; otherwise only the level page (1),
   * play (6), routes (7), messages (8) and the closing sequence (13) act. State 4 falls through to
   * the dialog answers at the end whether paused or not. In the menus, mask 0x1020 or event 16
   * selects, 0x2004 moves to the next item, 0x4100 to the previous one, and event 4 goes back.
   */
  public final void onMove(int keys, int event)
  {
    if (paused)
    {
      if (state == 10)
      {
        if (event == 4)
        {
          Game.resetKeys();
          setState(11);
          return;
        }
        super.game.handleContinueKeys(keys);
        return;
      }

      if (state == 11)
      {
        if (event != 16 && (keys & 0x1020) == 0)
        {
          if (event == 4)
          {
            Game.resetKeys();
            setState(6);
          }
        }
        else
        {
          Game.resetKeys();
          Game.clearKeys(4128);

          // Each help item opens a Game menu and switches to state 10, which shows the continue
          // page until event 4 returns to state 11.
          switch (Widgets.getSelected(helpMenu))
          {
          case 28:
            super.game.openMenu(241, 28);
            break;

          case 29:
            super.game.openMenu(58, 29);
            break;

          default:
            break;
          }
          setState(10);
        }

        if ((keys & 0x2004) != 0)
        {
          Game.clearKeys(8196);
          Widgets.selectNext(helpMenu);
        }

        if ((keys & 0x4100) != 0)
        {
          Game.clearKeys(16640);
          Widgets.selectPrevious(helpMenu);
        }

        return;
      }

      if (state == 12)
      {
        if (event != 16 && (keys & 0x1020) == 0)
        {
          if (event == 4)
          {
            Game.resetKeys();
            setState(6);
          }
        }
        else
        {
          Game.resetKeys();
          Game.clearKeys(4128);

          // Option 30 toggles audio, stopping the music when audio goes off and playing sound 3
          // when it comes on. Option 31 toggles vibration and vibrates for 150 ms. Option 32
          // toggles hints, which decide whether hint routes and hint messages play.
          switch (Widgets.getSelected(optionsMenu))
          {
          case 30:
            super.game.getAudio().setEnabled(!super.game.getAudio().isEnabled());
            if (!super.game.getAudio().isEnabled())
            {
              super.game.stopMusic();
              break;
            }
            super.game.playSound(3, 1);
            break;

          case 31:
            super.game.setVibration(!super.game.isVibration());
            super.game.vibrate(150);
            break;

          case 32:
            super.game.setHintsEnabled(!super.game.isHintsEnabled());
            break;

          default:
            break;
          }
        }

        if ((keys & 0x2004) != 0)
        {
          Game.clearKeys(8196);
          Widgets.selectNext(optionsMenu);
        }

        if ((keys & 0x4100) != 0)
        {
          Game.clearKeys(16640);
          Widgets.selectPrevious(optionsMenu);
        }

        return;
      }

      if (state != 4)
      {
        if (event == 4)
        {
          Game.resetKeys();
          resume();
        }

        if (event == 16 || (keys & 0x1020) != 0)
        {
          Game.resetKeys();
          Game.clearKeys(4128);

          // Pause menu: 25 opens options, 26 opens help, 48 resumes, 49 asks to restart the level
          // (OK action 1) and 50 asks to leave it (OK action 0); in both dialogs the back answer
          // continues play.
          switch (Widgets.getSelected(pauseMenu))
          {
          case 25:
            setState(12);
            break;

          case 26:
            setState(11);
            break;

          case 48:
            resume();
            break;

          case 49:
            setState(4);

            backAction = 2;
            okAction = 1;
            dialogTitle = 49;
            dialogText = 42;
            break;

          case 50:
            setState(4);

            backAction = 2;
            okAction = 0;
            dialogTitle = 44;
            dialogText = 45;
            break;

          default:
            break;
          }
        }

        if ((keys & 0x2004) != 0)
        {
          Game.clearKeys(8196);
          Widgets.selectNext(pauseMenu);
        }

        if ((keys & 0x4100) != 0)
        {
          Game.clearKeys(16640);
          Widgets.selectPrevious(pauseMenu);
        }

        return;
      }
    }
    else
    {
      switch (state)
      {
      case 1:
        {
          Game intro;
          (intro = super.game).handleIntroKeys(keys);
          // The level page waits for loading (timer 100) and then a select key or event 2.
          // Starting marks the component loaded, plays the area's opening route if it has one or
          // else enters play, and picks the music by area kind.
          if (super.timer == 100 && ((keys & 0x1020) != 0 || event == 2))
          {
            super.loaded = true;
            intro.repaintArea(0, intro.getWidth(), intro.getHeight());
            intro.resetTimer();
            if (!startAreaRoute())
              setState(6);

            if (isCarArea())
              super.game.playSound(5, 1);
            else if (hasTimeLimit())
              super.game.playSound(19, 1);
            else
              super.game.playSound(14, 1);
          }

          Game.resetKeys();
          Game.resetPointer();
          return;
        }
      case 4:
        break;
      case 6:
        if (event != 4 && event != 1)
        {
          // Player input is ignored on event 64. On the stealth level it is also ignored once the
          // alarm or more than 3 detections have ended the attempt, until the failure dialog
          // opens.
          if (event != 64 && (!isStealthLevel() || !alarmTriggered && detections <= 3))
            player.updateInputFlags(keys);
          return;
        }
        Game.resetKeys();
        pause();
        Widgets.resetSelection(pauseMenu);
        return;
      // Event 4096 skips. In the first step before track 2, it calls next twice from track 0 and
      // once from track 1. Otherwise the route ends at once, the camera snaps back, and play
      // resumes unless state is already 2.
      case 7:
        if (event == 4096)
        {
          int trackIndex = route.trackIndex;
          if (route.step == 0 && trackIndex < 2)
          {
            Game.resetKeys();
            routeWaiting = false;
            if (trackIndex == 0)
              route.next();
            route.next();
            updateSoftKeys();
            return;
          }
          finishRoute();
          snapCamera();
          if (state != 2)
          {
            setState(6);
            applyState();
          }
          return;
        }
        // While the route waits, a select key shows the next three text pages; after the last page
        // it moves to the next track at normal speed.
        if (event != 2 && (keys & 0x1020) == 0)
          return;
        Game.resetKeys();
        Game.clearKeys(4128);
        routeWaiting = false;
        if (route.isFinished())
        {
          if (game.getPageCount() - textPage > 3)
          {
            textPage += 3;
          }
          else
          {
            route.speed = 1;
            route.next();
          }
          updateSoftKeys();
          return;
        }
        return;
      // Closing a message: event 8 or a select key opens the curtain. Play resumes unless the
      // bonus was reached or, in a car area, the car has status 32768. Those cases complete the
      // level, committing the tallies and saving progress before taking state 13 on the final
      // level or state 9 otherwise.
      case 8:
        if (event != 8 && (keys & 0x1020) == 0)
          return;
        Game.resetKeys();
        Game.clearKeys(4128);
        openCurtain();
        if (!bonusReached && (!isCarArea() || car.getStatus() != 32768))
        {
          setState(6);
          return;
        }
        if (bonusReached)
          totalDetections += detections;
        else if (car.getVariant() == 2)
          totalDetections = 1;
        else
          totalDetections = 0;
        commitCoins();
        commitKills();
        super.game.saveProgress();
        if (super.game.isFinalLevel())
          requestState(13);
        else
          setState(9);
        applyState();
        return;
      // Soft keys are set again on every event; a select key moves to the next sequence step.
      case 13:
        super.game.setSoftKeys(0, 2);
        if (event == 2 || (keys & 0x1020) != 0)
          nextIntroStep();
        Game.resetKeys();
        Game.clearKeys(4128);
        return;
      default:
        return;
      }
    }

    // dialog answers
    Game dialogGame = super.game;
    // Dialog answers: events 4 and 256 pick backAction, while event 128 and the select keys pick
    // okAction. Titles 89 and 90 belong to the failure dialogs opened by update, so their music is
    // stopped first.
    if (event == 4 || event == 256 || event == 128 || (keys & 0x1020) != 0)
    {
      if (dialogTitle == 89 || dialogTitle == 90)
      {
        dialogGame.stopMusic();
      }
      byte action = event != 256 && event != 4 ? okAction : backAction;

      Game.resetKeys();
      Game.clearKeys(4128);

      switch (action)
      {
      case 0:
        dialogGame.setSoftKeys(0, 0);
        leave(-1);
        break;

      case 1:
        resume();
        startLevel();
        playAreaMusic();
        return;

      // Action 2 with nothing failed: after a failed bonus, turns go back to areaTurns, a medal
      // reset is queued for the driving areas, and the area is replayed through state 5; otherwise
      // play resumes. After a real failure the area is replayed as well, with the alarm cleared
      // and the driving level's medals and turns reset according to the area.
      case 2:
        if (!player.hasLost() && !timeOver && !alarmTriggered && (detections <= 3 || !isStealthLevel()))
        {
          if (bonusFailed)
          {
            turns = areaTurns;
            if (area == 1)
              medalReset = 4;
            else if (area == 0)
              medalReset = 8;
            medalResetPending = true;
            dialogGame.setSoftKeys(0, 0);
            requestState(5);
            timeOver = false;
            bonusFailed = false;
            playAreaMusic();
            return;
          }
          setState(6);
          return;
        }
        dialogGame.setSoftKeys(0, 0);
        requestState(5);
        timeOver = false;
        resetAlarm();

        if (isDriving() && area == 1)
        {
          medalResetPending = true;
          medalReset = 4;
          turns = areaTurns;
        }
        else if (isDriving() && area == 0)
        {
          medalResetPending = true;
          medalReset = 8;
          areaTurns = 0;
          turns = 0;
        }

        playAreaMusic();
        return;

      default:
        break;
      }
    }
  }

  /**
   * Advances the screen by dt ms. Until isReady holds, it runs one loading step per call, at most
   * one every 64 ms. After that it applies pending and deferred states, animates the curtain and
   * runs the logic for the current state.
   */
  public final void update(int dt)
  {
    stateTime += dt;
    if (!isReady())
    {
      // resources are loaded in small steps, one per tick
      Game loader;
      SpriteCache cache = (loader = super.game).getSpriteCache();
      // super.timer doubles as load progress. The branches below are the steps 0-5, 5-10, 10-15,
      // 15-20, 20-25, 25-99 and 99, and each sets the timer to where the next step begins. Garbage
      // is collected before every step.
      if (loadDelay <= 0 && super.timer < 100)
      {
        int level = loader.getLevelIndex();
        Game.collectGarbage();
        // If loadGroups throws, the timer stays below 5, and the step runs again on a later call.
        if (super.timer < 5)
        {
          try
          {
            loader.cachedImage = null;
            cache.loadGroups(loader.getResources(), levelData[level][12]);
            super.timer = 5;
          }
          catch (Exception e)
          {
          }
        }
        else if (super.timer < 10)
        {
          // Creates and attaches 34 actors, with the player in the last slot, and 50 turrets.
          // bodies lists the actors at 0 to 33 and the turrets at 34 to 83, and each body is told
          // its index.
          Actor[] actors = new Actor[34];
          for (int i = 33; i >= 0; i--)
          {
            Actor actor;
            if (i == 33)
              actor = new PlayerActor(cache);
            else
              actor = new Actor(cache);
            actor.attach(this);
            actors[i] = actor;
          }
          sprites = actors;
          PlayerActor hero = (PlayerActor) sprites[33];
          player = hero;
          hero.setType(-1);
          hero.setFacing((byte) levelData[super.game.getLevelIndex()][10]);

          Turret[] list = new Turret[50];
          for (int i = 49; i >= 0; i--)
          {
            Turret turret;
            (turret = new Turret(cache)).attach(this);
            list[i] = turret;
          }
          effects = list;

          Body[] all = new Body[84];
          System.arraycopy(actors, 0, all, 0, 34);
          System.arraycopy(list, 0, all, 34, 50);
          for (int i = 83; i >= 0; i--)
          {
            all[i].setIndex(i);
          }
          bodies = all;
          area = 0;
          super.timer = 10;
        }
        else if (super.timer < 15)
        {
          target = loader.getResources().loadModel(levelData[level][4]);
          super.timer = 15;
        }
        else if (super.timer < 20)
        {
          // The tile grid gets a back buffer the size of the playfield; a resized or new buffer is
          // marked dirty, so paintTileMap repaints it in full.
          TileGrid map = new TileGrid(levelData[level][5], target);
          int width = screenW;
          int height = screenH;
          if (map.buffered && (map.width != width || map.height != height))
          {
            map.buffer = null;
            map.buffer = Model.create(width, height);
            map.bufferPainter = map.buffer.getPainter();
            map.dirty = true;
          }
          map.width = width;
          map.height = height;
          if (!map.buffered)
          {
            if (map.width > 0 && map.height > 0)
            {
              map.buffer = Model.create(map.width, map.height);
              map.bufferPainter = map.buffer.getPainter();
            }
            map.dirty = true;
            map.lastX = map.scrollX >> 16;
            map.lastY = map.scrollY >> 16;
            map.wrapX = 0;
            map.wrapY = 0;
            map.buffered = true;
          }
          tileGrid = map;
          super.timer = 20;
        }
        else if (super.timer < 25)
        {
          super.timer = 25;
        }
        else if (super.timer < 99)
        {
          // Loads one resource per call. Entries whose flags share a bit with the level's mask
          // from columns 8 and 9 are acquired, and the others are skipped. If acquireModel fails,
          // the loop stops without advancing loadIndex, so the entry is tried again later.
          // Progress maps loadIndex onto 25 to 99: 50 of 200 entries gives 25 + 74 * 50 / 200 =
          // 43.
          int loaded = 0;
          while (loaded < 1 && loadIndex < Game.resourceCount)
          {
            int entry = loadIndex << 1;
            int resourceId = Game.resourceTable[entry];
            int flags = Game.resourceTable[entry + 1];
            int staticFlags = levelData[level][9];
            int mask = levelData[level][8] | staticFlags;
            if ((flags & mask) != 0)
            {
              if (loader.getSpriteCache().acquireModel(loader.getResources(), resourceId))
              {
                loaded++;
              }
              else
              {
                // tried again on the next tick, after the garbage is collected
                break;
              }
            }
            loadIndex++;
            super.timer = 25 + 74 * loadIndex / Game.resourceCount;
          }
        }
        else
        {
          // Final step: loads the records, measures the HUD layout, starts the level and snaps the
          // camera to its target; timer 100 marks loading as done.
          loader.getSpriteCache().loadRecords(loader.getResources());

          // HUD layout
          Game instance;
          SpriteCache hud = (instance = Game.getInstance()).getSpriteCache();
          short width = (short) instance.getWidth();
          standX = (short) (0 + hud.getSpriteWidth(85, 0));
          counterX = (short) (width - hud.getSpriteWidth(88, 0));
          standRightX = (short) (counterX - (hud.getSpriteWidth(86, 0) - 4));
          standWidth = (short) (standRightX - standX);
          standStep = (short) hud.getSpriteWidth(87, 0);
          counterCenterX = (short) (standX + 3);
          counterExtX = (short) (counterCenterX + hud.getSpriteWidth(83, 0));
          counterStep = (short) hud.getSpriteWidth(84, 0);
          counterWidth = (short) (counterX - counterExtX);
          healthBarWidth = (short) (standRightX + 26 - 41);
          carBarWidth = (short) (counterX - 72);

          if (initialState != -1)
            setState(initialState);
          else
            startLevel();
          snapCamera();
          super.timer = 100;
          loader.setSoftKeys(0, 2);
        }

        if (super.timer < 100)
          loadDelay = 64;
        else
          loadDelay = Integer.MAX_VALUE;
      }
      else
      {
        loadDelay -= dt;
      }
      loader.updateLoading(dt);
      return;
    }

    // A state recorded by setState is committed at the start of a tick, so changes made during a
    // tick take effect on the next one.
    if (pendingState != -1)
      applyState();

    // States from requestState wait until the game reports its transition finished, and the tick
    // ends right after one is applied.
    if (!game.isTransitioning() && game.isTransitionDone() && nextState != 0)
    {
      setState(nextState);
      game.resetTimer();
      nextState = 0;
      game.setSoftKeys(0, 0);
      return;
    }

    // The curtain animates only while no game transition runs. When an opening curtain finishes,
    // it is deactivated and any route queued by playRoute is started.
    if (curtainActive && !super.game.isTransitioning())
    {
      if (curtainActive && !isCurtainDone())
      {
        curtainTime += dt;
        if (curtainTime >= curtainDuration)
        {
          curtainTime = curtainDuration;
          if (curtainTo == 0)
          {
            curtainActive = false;
            if (queuedRoute != -1)
            {
              playRoute(queuedRoute);
              queuedRoute = -1;
            }
          }
        }
      }
    }

    switch (state)
    {
    case 1:
      game.updateLoading(dt);
      break;
    case 6:
      {
        if (!paused)
        {
          // At most one failure dialog opens per tick, checked in this order: time over, stealth
          // alarm, more than 3 detections, player lost, failed bonus. The dialog is only pending,
          // so the rest of this tick still runs.
          if (timeOver)
          {
            setState(4);
            backAction = 0;
            okAction = 2;
            dialogTitle = 89;
            dialogText = 86;
            super.game.playSound(9, 1);
          }
          else if (isStealthLevel() && alarmTriggered)
          {
            setState(4);
            backAction = 0;
            okAction = 2;
            dialogTitle = 90;
            dialogText = 134;
            super.game.playSound(9, 1);
          }
          else if (isStealthLevel() && detections > 3)
          {
            setState(4);
            backAction = 0;
            okAction = 2;
            dialogTitle = 90;
            dialogText = 133;
            super.game.playSound(9, 1);
          }
          else if (player.hasLost())
          {
            setState(4);
            backAction = 0;
            okAction = 2;
            dialogTitle = 90;
            dialogText = 85;
            super.game.playSound(9, 1);
          }
          else if (bonusFailed)
          {
            setState(4);
            backAction = 0;
            okAction = 2;
            dialogTitle = 90;
            dialogText = 161;
            super.game.playSound(9, 1);
          }

          // resolve the hit boxes registered during the last tick
          Body[] all = bodies;
          Body[] owners = hitOwners;
          Body firstOwner = owners[0];
          int count = all.length;
          int[] boxes = hitBoxes;
          // Two passes over the boxes, newest first. Pass 0 takes boxes without mask bit 0x10;
          // pass 1 takes those with it, but only while the owner is active and neither dying nor
          // dead. A body is a target when it has flag 1 or 2048, accepts the mask and is not the
          // owner.
          for (int pass = 0; pass < 2; pass++)
          {
            for (int h = hitCount - 1; h >= 0; h--)
            {
              int off = h * 6;
              Body owner = owners[h];
              int mask = boxes[off + 4];
              if (pass == 0 ? (mask & 0x10) == 0 : (mask & 0x10) != 0 && owner.isActive() && !owner.isDying() && !owner.isDead())
              {
                int left = boxes[off];
                int top = boxes[off + 1];
                int right = boxes[off + 2];
                int bottom = boxes[off + 3];
                int damage = boxes[off + 5];
                Body closest = null;
                int closestDamage = 0;
                int closestSpeed = 0;
                int closestLeft = 0;
                int closestTop = 0;
                int closestRight = 0;
                int closestBottom = 0;
                for (int j = count - 1; j >= 0; j--)
                {
                  Body other;
                  if (((other = all[j]).hasFlag(1) || other.hasFlag(2048)) && other.collidesWith(mask) && other != owner)
                  {
                    int otherLeft = (other.getX() >> 16) + other.getHitOffsetX();
                    int otherTop = (other.getY() >> 16) + other.getHitOffsetY();
                    int otherRight = otherLeft + other.getHitWidth();
                    int otherBottom = otherTop + other.getHitHeight();
                    if (left <= otherRight && right >= otherLeft && top <= otherBottom && bottom >= otherTop)
                    {
                      // For the player's boxes, only the overlapped target with the lowest speed
                      // is kept. It is hit after the scan, and only for box 0 of pass 0.
                      if (owner.getType() == -1)
                      {
                        if (closest == null)
                        {
                          closestDamage = damage;
                          closest = other;
                          closestSpeed = Math.abs(other.getSpeed() >> 16);
                          closestLeft = otherLeft;
                          closestTop = otherTop;
                          closestRight = otherRight;
                          closestBottom = otherBottom;
                        }
                        else
                        {
                          int speed;
                          if ((speed = Math.abs(other.getSpeed() >> 16)) < closestSpeed)
                          {
                            closest = other;
                            closestSpeed = speed;
                            closestLeft = otherLeft;
                            closestTop = otherTop;
                            closestRight = otherRight;
                            closestBottom = otherBottom;
                          }
                        }
                      }
                      else
                      {
                        // Boxes of other owners hit every overlapped target. The hit point is the
                        // centre of the overlap in 16.16: an overlap from 10 to 20 gives (10 + 20)
                        // << 15, which is 15 pixels.
                        other.onHit(damage, owner);
                        int hitX = Math.max(left, otherLeft) + Math.min(right, otherRight) << 15;
                        int hitY = Math.max(top, otherTop) + Math.min(bottom, otherBottom) << 15;
                        // When the player is hit, the effect shown depends on the type and variant
                        // of owners[0], not of the current box's owner, and on whether the player
                        // is blocking; -655360 lifts the effect by 10 pixels.
                        if (other.getType() == -1)
                        {
                          if (firstOwner.getType() == -3)
                          {
                            if (((Config) firstOwner).getVariant() == 0)
                            {
                              if (((PlayerActor) other).isBlocking())
                                spawnEffect(-19, other.posX, other.posY - (other.getHitHeight() << 16));
                              else
                                spawnEffect(-9, hitX, hitY);
                            }
                            else if (((PlayerActor) other).isBlocking())
                            {
                              spawnEffect(other.facing == 2 ? -10 : -11, other.posX, hitY);
                            }
                            else
                            {
                              spawnEffect(other.facing == 2 ? -12 : -13, other.posX, hitY);
                            }
                          }
                          else if (firstOwner.getType() != -4 && firstOwner.getType() != -5)
                          {
                            if (firstOwner.getType() == -2)
                            {
                              if (((PlayerActor) other).isBlocking())
                                spawnEffect(-19, hitX, hitY);
                              else
                                spawnEffect(-9, hitX, hitY);
                            }
                            else if (firstOwner.getType() == 0 || firstOwner.getType() == 1 || firstOwner.getType() == 2)
                            {
                              spawnEffect(-19, hitX, hitY);
                            }
                          }
                          else if (((Config) firstOwner).getVariant() == 0)
                          {
                            if (((PlayerActor) other).isBlocking())
                              spawnEffect(-19, other.posX, other.posY - (other.getHitHeight() << 16));
                            else
                              spawnEffect(-9, hitX, hitY - 655360);
                          }
                          else
                          {
                            spawnEffect(other.facing == 2 ? -12 : -13, other.posX, hitY);
                          }
                        }
                      }
                    }
                  }
                }
                if (h == 0 && pass == 0 && closest != null)
                {
                  closest.onHit(closestDamage, player);
                  if (closest.getType() == 1)
                  {
                    if (closest.state == 2048)
                    {
                      spawnEffect(closest.facing == 2 ? -25 : -24, closest.posX, closest.posY);
                    }
                    else
                    {
                      spawnEffect(-9, Math.max(left, closestLeft) + Math.min(right, closestRight) << 15,
                          Math.max(top, closestTop) + Math.min(bottom, closestBottom) << 15);
                    }
                  }
                  else
                  {
                    spawnEffect(-9, Math.max(left, closestLeft) + Math.min(right, closestRight) << 15,
                        Math.max(top, closestTop) + Math.min(bottom, closestBottom) << 15);
                  }
                }
              }
            }
          }
          // Boxes are cleared every tick, so bodies register them anew in their update.
          hitCount = 0;

          // update the objects near the view
          Body[] list = bodies;
          for (int i = 0; i < list.length; i++)
          {
            Body body;
            if ((body = list[i]).isActive())
            {
              int viewLeft = cameraX - (halfW << 16);
              int viewRight = cameraX + (halfW << 16);
              int viewTop = cameraY - (halfH << 16);
              int viewBottom = cameraY + (halfH << 16);
              int bodyLeft = body.getX() - body.activeHalfWidth;
              int bodyRight = body.getX() + body.activeHalfWidth;
              int bodyTop = body.getY() - body.activeHalfHeight;
              int bodyBottom = body.getY() + body.activeHalfHeight;
              // Only active bodies whose area overlaps the view are updated; that area is the
              // position widened by activeHalfWidth and activeHalfHeight.
              if (viewLeft <= bodyRight && viewRight >= bodyLeft && viewTop <= bodyBottom && viewBottom >= bodyTop)
              {
                body.update(dt);
              }
            }
          }

          // camera follows its target with acceleration
          int oldX = cameraX;
          int oldY = cameraY;
          updateCameraTarget();
          int dirX = FixedMath.sign(targetX - oldX);
          int dirY = FixedMath.sign(targetY - oldY);
          // A new direction starts at 1966 and grows by 65 per ms of dt while the direction holds,
          // up to the caps. At dt 50 that adds 3250 a tick, which hits the 13107 horizontal cap on
          // the fourth increase. At the target the speed is set against the last motion, and the
          // overshoot check then holds the camera on the target.
          if (dirX > 0 && lastSpeedX > 0)
            speedX += dt * 65;
          else if (dirX > 0 && lastSpeedX <= 0)
            speedX = 1966;
          else if (dirX < 0 && lastSpeedX < 0)
            speedX -= dt * 65;
          else if (dirX < 0 && lastSpeedX >= 0)
            speedX = -1966;
          else if (dirX == 0 && lastSpeedX > 0)
            speedX = -1966;
          else if (dirX == 0 && lastSpeedX < 0)
            speedX = 1966;
          if (speedX < -13107)
            speedX = -13107;
          if (speedX > 13107)
            speedX = 13107;
          if (dirY > 0 && lastSpeedY > 0)
            speedY += dt * 65;
          else if (dirY > 0 && lastSpeedY <= 0)
            speedY = 1966;
          else if (dirY < 0 && lastSpeedY < 0)
            speedY -= dt * 65;
          else if (dirY < 0 && lastSpeedY >= 0)
            speedY = -1966;
          else if (dirY == 0 && lastSpeedY > 0)
            speedY = -1966;
          else if (dirY == 0 && lastSpeedY < 0)
            speedY = 1966;
          if (speedY < -26214)
            speedY = -26214;
          if (speedY > 26214)
            speedY = 26214;
          // Movement that overshoots is cut at the target; setCamera then clamps the result to the
          // area bounds.
          int newX = oldX + speedX * dt;
          int newY = oldY + speedY * dt;
          if (speedX > 0 && newX > targetX || speedX < 0 && newX < targetX)
            newX = targetX;
          if (speedY > 0 && newY > targetY || speedY < 0 && newY < targetY)
            newY = targetY;
          lastSpeedX = speedX;
          lastSpeedY = speedY;
          areaTime += dt;
          setCamera(newX, newY);

          // triggers touched by the player
          if (!player.isDying() && !player.isDead() && !player.isStunned())
          {
            TileGrid map;
            // Each trigger holds seven shorts: 0-3 rectangle corners, 4 fired flag, 5 message id,
            // 6 route id. A trigger fires once, when the player touches it while neither dying,
            // dead nor stunned; enterArea clears the fired flags.
            int triggerCount = (map = tileGrid).triggers != null ? map.triggers.length / 7 : 0;
            for (int t = triggerCount - 1; t >= 0; t--)
            {
              if (!tileGrid.isTriggered(t) && isInTrigger(player, t))
              {
                short[] triggers = tileGrid.triggers;
                int off = t * 7;
                short messageId = triggers[off + 5];
                short routeId = triggers[off + 6];
                short[] areas = tileGrid.areas;
                int areaOff = area * 10;
                short exitRoute = areas[areaOff + 6];
                short exitTrigger = areas[areaOff + 7];
                // In a car area a trigger fires only once the car has status 32768, unless it has
                // a nonzero route id.
                if (!isCarArea() || car.getStatus() == 32768 || routeId != 0)
                {
                  if (isCarArea())
                  {
                    if (super.game.getLevelIndex() == 6 && car.getStatus() == 32768)
                    {
                      car.setEnabled(false);
                      player.setEnabled(false);
                    }
                  }
                  tileGrid.triggers[t * 7 + 4] = 1;
                  if (routeId != -1)
                  {
                    int level = super.game.getLevelIndex();
                    // Routes whose bit is set in the level's hint mask play only with hints
                    // enabled; a route id equal to noHints skips the test.
                    if (!(routeId != noHints && (hintMasks[level] & 1 << routeId) != 0))
                      playRoute(routeId);
                    else if (super.game.isHintsEnabled())
                      playRoute(routeId);
                  }
                  // Message 175 is the bonus check. With at least 6 turns it shows the bonus;
                  // otherwise bonusFailed makes the next tick open the failure dialog.
                  if (messageId == 175)
                  {
                    if (turns < 6)
                    {
                      bonusFailed = true;
                    }
                    else
                    {
                      showBonus(messageId, true);
                      bonusReached = true;
                    }
                  }
                  else if (isCarArea() && messageId == 203)
                  {
                    car.resetState();
                  }
                  else if (messageId != 0)
                  {
                    // Hint messages are shown only with hints enabled; any other nonzero message
                    // closes the curtain and is shown in state 8.
                    boolean hint = messageId == 94 || messageId == 95 || messageId == 96 || messageId == 97
                        || messageId == 98 || messageId == 99 || messageId == 100 || messageId == 101
                        || messageId == 102 || messageId == 103 || messageId == 104 || messageId == 105
                        || messageId == 106 || messageId == 64 || messageId == 65 || messageId == 146
                        || messageId == 147 || messageId == 149 || messageId == 150 || messageId == 151
                        || messageId == 155 || messageId == 156 || messageId == 148;
                    if (!hint || super.game.isHintsEnabled())
                    {
                      super.game.wrapText(messageId, super.game.getWidth() - 10);
                      closeCurtain();
                      setState(8);
                    }
                  }
                  // An area whose record has 0 at offset 6 is left through the trigger named at
                  // offset 7, except in the last area.
                  if (exitRoute == 0 && t == exitTrigger && area != tileGrid.getAreaCount() - 1)
                  {
                    leaveArea();
                  }
                }
              }
            }
          }

          // Warnings last 1000 ms. A health warning comes back on the next tick while health stays
          // under a quarter of the maximum, so 24 out of 100 keeps it blinking.
          if (healthWarning != -1)
          {
            if (healthWarnTime < 1000)
            {
              healthWarnTime += dt;
            }
            else
            {
              healthWarning = -1;
              healthWarnTime = 0;
              alertLevel = 0;
            }
          }
          else if (player.getHealth() < 25 * player.getMaxHealth() / 100)
          {
            setHealthWarning((byte) 0);
          }

          byte alert;
          if ((alert = player.getAlertLevel()) == 0)
            alertLevel = 0;
          else if (alert == 1)
            alertLevel = 1;
          else if (alert == 2)
            alertLevel = 2;

          if (carActive)
          {
            if (carWarning != -1)
            {
              if (carWarnTime < 1000)
              {
                carWarnTime += dt;
              }
              else
              {
                carWarning = -1;
                carWarnTime = 0;
              }
            }
            else if (car.getHealth() < 25 * car.getMaxHealth() / 100)
            {
              setCarWarning((byte) 0);
            }
          }

          // Timer phases: -1 shows the full time for 2000 ms before counting starts, 1 counts
          // down, and 2 shows zero after the time ran out. In the last 20 seconds (for a
          // 180-second limit, from 160000 ms elapsed), the warning frame shows and sound 20 plays
          // each tick.
          if (timerActive)
          {
            if (timerState == -1)
            {
              timerWarnTime += dt;
              if (timerWarnTime >= 2000)
              {
                setTimerWarning((byte) -1);
                timerState = 1;
              }
              dialog = Game.formatTime((long) (timerLimit - timerElapsed));
            }
            else if (timerState == 1)
            {
              timerElapsed += dt;
              if (timerElapsed >= timerLimit)
              {
                timerState = 2;
                setTimerWarning((byte) -1);
                timerElapsed = timerLimit;
                timeOver = true;
                // Expiry sets timeOver, which opens the dialog on the next tick, and plays the
                // area's exit route when it has one.
                if (exitStep != -1)
                  playRoute(exitStep);
              }
              else if (timerWarning == -1)
              {
                if (timerElapsed >= timerLimit - 20000)
                  setTimerWarning((byte) 1);
              }
              else if (timerWarning == 1)
              {
                super.game.playSound(20, 1);
                timerWarnTime += dt;
                if (timerWarnTime >= 20000)
                  setTimerWarning((byte) -1);
              }
              dialog = Game.formatTime((long) (timerLimit - timerElapsed));
            }
            else if (timerState == 2)
            {
              dialog = Game.formatTime(0L);
            }
          }

          if (coinFlying)
          {
            if (coinFlying && coinFlyTime < 1000)
            {
              coinFlyTime += dt;
              if (coinFlyTime >= 1000)
              {
                coinFlyTime = 1000;
                coinFlying = false;
              }
            }
          }

          if (isStealthLevel())
          {
            if (alarmBlink < 5000)
              alarmBlink += dt;
            if (detectionBlink < 3000)
              detectionBlink += dt;
            // With 2 watchers and 50 ms ticks, the alarm rises by 100 a tick and triggers after
            // 100 ticks. With no watchers it drains by 4 per ms, so a full alarm empties in 2.5 s.
            if (watchers > 0)
            {
              super.game.playSound(20, 1);
              alarmLevel += dt * watchers;
              if (alarmLevel > 10000)
              {
                alarmLevel = 10000;
                alarmTriggered = true;
              }
            }
            else
            {
              alarmLevel -= dt << 2;
              if (alarmLevel < 0)
                alarmLevel = 0;
            }
          }
          else if (isDriving())
          {
            if (medalBlink < 2000)
              medalBlink += dt;
          }

          if (carActive && !paused && car != null && car.getStatus() == 16384)
          {
            flashTime += dt;
            if (flashTime > 100)
            {
              // flashFrame advances every 100 ms and wraps at 32.
              flashFrame = ++flashFrame & 0x1f;
              flashTime = 0;
            }
          }

          // entering the next area
          int lastArea = tileGrid.getAreaCount() - 1;
          int heroX = player.getX() >> 16;
          int heroY = player.getY() >> 16;
          if (area < lastArea)
          {
            // An area whose record has -1 at offset 6 is left by walking into the next area's
            // rectangle.
            if (tileGrid.areas[area * 10 + 6] == -1)
            {
              TileGrid map = tileGrid;
              int next = area + 1;
              boolean inside;
              if (next < map.getAreaCount())
              {
                short[] areas = map.areas;
                int off = next * 10;
                short top = areas[off + 1];
                short left = areas[off];
                short bottom = areas[off + 3];
                short right = areas[off + 2];
                inside = heroX >= left && heroX <= right && heroY >= top && heroY <= bottom;
              }
              else
              {
                inside = false;
              }
              if (inside)
                leaveArea();
            }
          }
        }
        return;
      }
    // Route playback: the route's clock runs at dt times its speed until a track finishes. A
    // finished track waits for the player when it has text and runs at normal speed; otherwise the
    // next track starts at speed 1.
    case 7:
      {
        ticker.update(dt);
        Route current = route;
        if (!current.isComplete())
        {
          int step = dt * current.speed;
          if (current.isFinished())
          {
            if (!current.playing)
              current.next();
          }
          else
          {
            current.time += step;
          }
          current.update(step);
        }
        if (current.isFinished() && state == 7)
        {
          if (current.speed <= 1 && routeTextId != 0)
          {
            if (!routeWaiting)
            {
              updateSoftKeys();
              routeWaiting = true;
            }
          }
          else
          {
            current.speed = 1;
            current.next();
          }
        }
        int iconId = current.getIconId();
        if (!ticker.visible || ticker.spriteId != iconId)
        {
          if (iconId == -1)
            ticker.visible = false;
          else
            ticker.show(iconId, true);
        }
        if (routeTextId != current.getTextId())
        {
          routeTextId = current.getTextId();
          if (routeTextId != -1)
          {
            int width = super.game.getWidth() - 20;
            if (iconId != -1)
              width -= super.game.getSpriteCache().getSpriteWidth(iconId, 0);
            super.game.wrapText(routeTextId, width);
            textPage = 0;
            updateSoftKeys();
          }
        }
        // The camera y is shifted by how far the curtain reaches past 15 and past 32 pixels. With
        // the curtain at 48, topShift is 33, bottomShift is 16 and yOffset is 17.
        int topShift = 0;
        int curtain;
        if (curtainActive && (curtain = getCurtainHeight()) > 15)
          topShift = 0 + (curtain - 15);
        int bottomShift = 0;
        if (curtainActive && (curtain = getCurtainHeight()) > 32)
          bottomShift = 0 + (curtain - 32);
        current.yOffset = topShift - bottomShift;
        int timeX = current.time - current.startTime;
        // Once the route is complete, the last track keeps supplying the camera position.
        int camX = current.isComplete() ? current.tracks[current.tracks.length - 1].getCameraX(timeX) : current.tracks[current.trackIndex].getCameraX(timeX);
        int timeY = current.time - current.startTime;
        int camY = current.isComplete() ? current.tracks[current.tracks.length - 1].getCameraY(timeY, current.yOffset) : current.tracks[current.trackIndex].getCameraY(timeY, current.yOffset);
        areaTime += dt;
        // In the car areas of levels 3 and 8, the camera follows the player and the car during the
        // early steps instead of the track; in level 8's step 2 it centres on the player.
        if (isCarArea() && super.game.getLevelIndex() == 3 && route.step == 0)
        {
          followCar(true);
        }
        else if (isCarArea() && super.game.getLevelIndex() == 8)
        {
          if (route.step == 0 && route.trackIndex < 2 || route.step == 1)
            followCar(true);
          else if (route.step == 2)
            followCar(false);
          else
            setCamera(camX << 16, camY << 16);
        }
        else
        {
          setCamera(camX << 16, camY << 16);
        }
        // The route ends when it is complete or when its last track has finished.
        boolean done = current.isComplete() || current.trackIndex >= current.tracks.length - 1 && current.isFinished();
        if (done && state == 7)
          finishRoute();
        return;
      }
    case 10:
      game.updateContinue(dt);
      return;
    case 11:
      return;
    case 13:
      {
        if (!super.game.getAudio().isPlaying(10))
          super.game.playSound(10, -1);
        introTime += dt;
        if (introTime >= introDuration)
          nextIntroStep();
        return;
      }
    default:
      break;
    }
  }

  /**
   * Records the state for applyState and sets the soft keys for it. Asking for the current state
   * does nothing, except for 13, which the closing sequence re-applies for each step.
   */
  private void setState(int newState)
  {
    if (state == newState && state != 13) return;
    pendingState = newState;
    updateSoftKeys();
  }

  /**
   * Commits pendingState: resets stateTime, the pointer, the keys and the game's idle time, then
   * runs the entry work of the new state.
   */
  private void applyState()
  {
    Game gam = super.game;
    state = pendingState;
    stateTime = 0;
    pendingState = -1;

    Game.resetPointer(); 
    Game.resetKeys();

    gam.idleTime = 0;

    switch (state)
    {
    // State 1 acquires model 7 for the level page, and state 6 releases it again.
    case 1:
      try
      {
        if (!gam.getSpriteCache().acquireModel(gam.getResources(), 7))
        {
          System.out.println("Error reading image data");
        }
      }
      catch (Exception ex)
      {
        System.out.println("failed to load the intro image");
      }

      gam.startIntro();
      paused = false;
      return;

    case 2:
      gam.exitTo(leaveMode, leaveStep);
      return;

    case 4:
      gam.wrapText(dialogText, Widgets.getTextWidth());
      return;

    // State 5 re-enters the current area and asks for play, which commits on the next tick.
    case 5:
      enterArea(area);
      setState(6); 
      break;

    case 6:
      if (!gam.getSpriteCache().releaseModel(7))
      {
        System.out.println("Error reading image data");
        return;
      }
      break;

    case 7:
    case 8:
      return;

    // Level complete. In game mode 1, kills and coins are added to the game totals. Level 0
    // unlocks level 1 if needed and goes to screen 2; the final level unlocks levelData.length + 1
    // and leaves; other levels unlock the next one and leave with step 16. In other modes, level 0
    // clears the tallies and leaves, and the rest save and leave with step 16.
    case 9:
      if (super.game.gameMode == 1)
      {
        Game.totalKills += kills;
        Game.updateTotals();
        Game.totalCoins += coins;
        gam.saveProgress();

        if (gam.getLevelIndex() == 0)
        {
          int next = gam.getLevelIndex() + 1;
          gam.setLevelIndex(next);
          if (gam.getUnlockedLevels() < next)
          {
            gam.setUnlockedLevels(next); 
          }

          gam.setScreen(2);
        }
        else if (gam.isFinalLevel())
        {
          super.game.setUnlockedLevels(levelData.length + 1);
          leave(-1);
        }
        else
        {
          int next = gam.getLevelIndex() + 1;
          if (gam.getUnlockedLevels() < next)
          {
            gam.setUnlockedLevels(next);
          }
          leave(16);
        }

        gam.saveProgress();
        return;
      }
      if (gam.getLevelIndex() == 0)
      {
        resetCoins();
        resetKills();
        leave(-1);
        return;
      }
      gam.saveProgress();
      leave(16);
      return;

    case 10:
      return;

    // The help and options menus are built anew each time they open.
    case 11:
      {
        short[] labels;
        Widgets.setTitle(labels = Widgets.createMenu(2), 26);
        Widgets.addItem(labels, 28);
        Widgets.addItem(labels, 29);

        helpMenu = labels;
        return;
      }
    case 12:
      {
        short[] ids;
        Widgets.setTitle(ids = Widgets.createMenu(3), 25);
        Widgets.addToggle(ids, 30, true);
        Widgets.addToggle(ids, 31, true);
        Widgets.addToggle(ids, 32, true);

        optionsMenu = ids;
        return;
      }
    // After a step's repaint, introWaiting moves the sequence to the next step; otherwise it
    // starts over at step 0 with its music looping.
    case 13:
      if (introWaiting)
      {
        introStep++;
        introWaiting = false;
      }
      else
      {
        super.game.playSound(10, -1);
        introStep = 0;
      }

      startIntroStep();
      return;

    default:
      break;
    }
  }

  /**
   * Centres the camera 27 pixels above the player and, when following, half way toward the car,
   * but no more than 75 pixels from the player once the two are over 150 apart: a player at 100
   * and a car at 300 give x 175.
   */
  private void followCar(boolean follow)
  {
    int y = player.getY() - 0x1b0000;
    int playerX = player.getX() >> 16;
    int carX = car.getX() >> 16;
    int distance = carX - playerX;
    if (!follow)
      distance = 0;
    int x;
    if (Math.abs(distance) > 150)
    {
      x = playerX + (distance < 0 ? -75 : 75) << 16;
    }
    else
    {
      x = playerX + distance / 2 << 16;
    }
    setCamera(x, y);
  }

  /**
   * The camera target is the player, 27 pixels up, unless a focus body supplies its axes.
   * Otherwise the target shifts by the player's pose: 20% of the screen width to the side given by
   * the facing when crouching or moving, and down by 15%, 40%, 55% or 30% of the height when
   * crouching, on a bar, airborne or hanging. On a 240-pixel screen the sideways lead is 48
   * pixels.
   */
  private void updateCameraTarget()
  {
    PlayerActor pl = this.player;

    int x = pl.getX();
    int y = pl.getY() - 0x1b0000;
    if (focusBody != null)
    {
      if ((focusAxes & 1) != 0)
        x = focusBody.getX();
      if ((focusAxes & 2) != 0)
        y = focusBody.getY();
    }
    else if (pl.isCrouching())
    {
      int ahead = super.game.getWidth() * 20 / 100 << 16;
      x += pl.getFacing() == 1 ? -ahead : ahead;
      y += super.game.getHeight() * 15 / 100 << 16;
    }
    else if (pl.isOnBar())
    {
      y += super.game.getHeight() * 40 / 100 << 16;
    }
    else if (pl.isAirborne())
    {
      y += super.game.getHeight() * 55 / 100 << 16;
    }
    else if (pl.isHangingOrPullingUp())
    {
      y += super.game.getHeight() * 30 / 100 << 16;
    }
    else if (!pl.isStanding() && !pl.isTurning())
    {
      int ahead = super.game.getWidth() * 20 / 100 << 16;
      x += pl.getFacing() == 1 ? -ahead : ahead;
    }

    targetX = x;
    // A vertically locked player leaves targetY at its previous value.
    if (!pl.isVerticalLocked())
    {
      targetY = y;
    }
  }

  /**
   * Clamps the requested point so the view stays inside the area: x stays halfW inside the left
   * and right edges, and y stays marginTop below the top and marginBottom above the bottom,
   * matching the camera row three quarters down the view.
   */
  private void setCamera(int x, int y)
  {
    requestedX = x;
    requestedY = y;
    short areas[] = tileGrid.areas;
    int off = area * 10;
    int left = areas[off] << 16;
    int right = areas[off + 2] << 16;
    int top = areas[off + 1] << 16;
    int bottom = areas[off + 3] << 16;
    // blend with the bounds of the previous area right after entering a new one
    if (area > 0 && areaTime < 100)
    {
      // For the first 100 ms in any area after the first, the bounds move from the previous area's
      // toward the new one's; at 25 ms they are a quarter of the way there.
      int prev = (area - 1) * 10;
      int prevLeft = areas[prev] << 16;
      int prevRight = areas[prev + 2] << 16;
      int prevTop = areas[prev + 1] << 16;
      int prevBottom = areas[prev + 3] << 16;
      int blend = FixedMath.div(areaTime, 100);
      int rest = 0x10000 - blend;
      left = FixedMath.mul(prevLeft, rest) + FixedMath.mul(left, blend);
      right = FixedMath.mul(prevRight, rest) + FixedMath.mul(right, blend);
      top = FixedMath.mul(prevTop, rest) + FixedMath.mul(top, blend);
      bottom = FixedMath.mul(prevBottom, rest) + FixedMath.mul(bottom, blend);
    }
    int minX = left + (halfW << 16);
    int maxX = right - (halfW << 16);
    int minY = top + (marginTop << 16);
    int maxY = bottom - (marginBottom << 16);
    if (x < minX)
      x = minX;
    if (x > maxX)
      x = maxX;
    if (y < minY)
      y = minY;
    if (y > maxY)
      y = maxY;
    cameraX = x;
    cameraY = y;
  }

  private void snapCamera()
  {
    updateCameraTarget();
    // Setting areaTime to 100 ends the bound blending at once, and zeroing the speeds lets the
    // next tick start fresh.
    areaTime = 100;

    setCamera(targetX, targetY);

    lastSpeedX = speedX;
    lastSpeedY = speedY;
    speedX = 0;
    speedY = 0;
  }

  public final Body getFocus()
  {
    return focusBody;
  }

  public final void setFocus(Body sprite, int axes)
  {
    focusBody = sprite;
    focusAxes = axes;
  }

  /**
   * A world pixel p is drawn at screen column p + getOffsetX(), which puts the camera point at
   * column screenW / 2.
   */
  public final int getOffsetX()
  {
    return 0 + (screenW >> 1) - (cameraX >> 16);
  }

  public final int getOffsetY()
  {
    return 0 + halfH - (cameraY >> 16);
  }

  /**
   * Drops the fraction of a 16.16 value, giving whole pixels.
   */
  public static int toTileX(int cp)
  {
    return cp >> 16;
  }

  public static int toTileY(int pp)
  {
    return pp >> 16;
  }

  /**
   * Sets the soft key pair for pendingState or for the running route. The paused menus use 4 and
   * 16, dialogs 256 and 128, and play 1. In a route, the left key skips unless this is the last
   * area's last step, and the right key appears once the track has finished. Keys and the pointer
   * are reset along with the change.
   */
  private void updateSoftKeys()
  {
    int right = 0;
    int left = 0;
    if (paused)
    {
      if (pendingState == 11)
      {
        left = 4;
        right = 16;
      }
      else if (pendingState == 12)
      {
        left = 4;
        right = 16;
      }
      else if (pendingState == 10)
      {
        left = 4;
        right = 0;
      }
      else if (pendingState != 4)
      {
        left = 4;
        right = 16;
      }
      else
      {
        left = 256;
        right = 128;
      }
    }
    else
    {
      switch (pendingState)
      {
      case 4:
        left = 256;
        right = 128;
        break;

      case 6:
        left = 1;
        right = 0;
        break;

      case 7:
        {
          short lastStep = tileGrid.areas[area * 10 + 9];
          int lastArea = tileGrid.getAreaCount() - 1;
          boolean end = route.step == lastStep && area == lastArea;
          left = end ? 0 : 4096;
          if (!end && route.isFinished())
          {
            right = 2;
            break;
          }
          right = 0;
          break;
        }

      case 8:
        left = 0;
        right = 8;
        break;

      case 13:
        left = 0;
        right = 2;
        break;

      default:
        break;
      }
    }
    if (state == 7 && pendingState == -1)
    {
      short lastStep = tileGrid.areas[area * 10 + 9];
      int lastArea = tileGrid.getAreaCount() - 1;
      left = route.step == lastStep && area == lastArea ? 0 : 4096;
      if (route.isFinished())
        right = 2;
      else
        right = 0;
    }

    Game gam = super.game;
    Game.resetKeys();
    Game.resetPointer();
    gam.setSoftKeys(left, right);
  }

  /**
   * Registers a hit for the next play tick. box holds x, y, width and height in pixels and is
   * stored as corners; boxes past the 16th in a tick are dropped.
   */
  public final void addHitBox(int box[], int mask, int damage, Body owner)
  {
    if (hitCount < 16)
    {
      int l = hitCount * 6;
      int[] boxes = hitBoxes;
      boxes[l] = box[0];
      boxes[l + 1] = box[1];
      boxes[l + 2] = box[0] + box[2];
      boxes[l + 3] = box[1] + box[3];
      boxes[l + 4] = mask;
      boxes[l + 5] = damage;
      hitOwners[hitCount] = owner;
      hitCount++;
    }
  }

  /**
   * Starts the level from area 0 with fresh tallies; in the driving level it also clears the
   * medals and queues a full medal reset.
   */
  private void startLevel()
  {
    int level = super.game.getLevelIndex();
    areaTimes = levelAreaTimes[level];
    areaSteps = levelAreaSteps[level];
    area = 0;
    timerCarry = 0;
    resetCoins();
    resetKills();
    enterArea(area);
    totalDetections = 0;

    if (isDriving())
    {
      medals = 0;
      if (area == 1)
      {
        medalResetPending = true;
        medalReset = 4;
        turns = areaTurns;
        return;
      }
      if (area == 0)
      {
        medalResetPending = true;
        medalReset = 8;
        areaTurns = 0;
        turns = 0;
      }
    }
  }

  /**
   * Places the player at the area's spawn point (record offsets 4 and 5) with full health, removes
   * every other active body, clears the triggers' fired flags, spawns the area's objects and snaps
   * the camera.
   */
  private void enterArea(int index)
  {
    area = index;
    timerCarry = 0;

    short areas[] = tileGrid.areas;
    int off = area * 10;
    PlayerActor s = player;
    short sx = areas[off + 4];
    short sy = areas[off + 5];

    s.setPosX(sx << 16);
    s.setPosY(sy << 16);

    s.setFacing((byte) levelData[super.game.getLevelIndex()][10]);
    s.respawn(s.getX(), s.getY(), s.getMaxHealth(), (byte) levelData[super.game.getLevelIndex()][10]);
    s.setEnabled(true);

    focusBody = null;

    for (int i = bodies.length - 1; i >= 0; i--)
    {
      Body body = bodies[i];
      if (body != player && body.isActive())
      {
        removeSprite(body);
      }
    }

    if (tileGrid.triggers != null)
    {
      for (int i = 4; i < tileGrid.triggers.length; i += 7)
      {
        tileGrid.triggers[i] = 0;
      }
    }

    spawnObjects(true);
    snapCamera();
    respawnCount++;
  }

  /**
   * Resets the HUD warnings and the area tallies, sets up the car or the timer for the area, then
   * spawns bodies from the grid's spawn and light records.
   */
  private void spawnObjects(boolean initial)
  {
    setHealthWarning((byte) -1);
    setCarWarning((byte) -1);
    setTimerWarning((byte) -1);
    alertLevel = 0;
    timerElapsed = 0;
    timerLimit = 0;
    timerState = -1;
    setTimerWarning((byte) -1);
    areaKills = 0;
    areaCoins = 0;
    coinFlying = false;
    carActive = false;
    timerActive = false;
    carActive = isCarArea();
    if (!carActive)
    {
      timerActive = hasTimeLimit();
      if (timerActive)
      {
        // A timed area lasts its seconds plus any time carried from the previous area: 120 s with
        // 15000 ms carried gives 135000 ms.
        int duration = timerCarry + areaTimes[area] * 1000;
        timerElapsed = 0;
        timerLimit = duration;
        timerState = -1;
        setTimerWarning((byte) 0);
        dialog = Game.formatTime((long) (timerLimit - timerElapsed));
      }
    }
    if (isDriving())
    {
      medalBlink = 2000;
    }
    exitStep = areaSteps[area];
    areaTime = 0;
    timeOver = false;
    resetAlarm();

    TileGrid map;
    // Spawn records hold six shorts (kind, x, y, orientation, param, area mask), and light records
    // hold four (animation, x, y, area mask).
    int spawnCount = (map = tileGrid).spawns != null ? map.spawns.length / 6 : 0;
    short spawns[] = tileGrid.spawns;
    TileGrid lightMap;
    int lightCount = (lightMap = tileGrid).lights != null ? lightMap.lights.length / 4 : 0;
    short lights[] = tileGrid.lights;
    int current = area;
    for (int k = 0; k < spawnCount; k++)
    {
      int l = k * 6;
      short areaMask = spawns[l + 5];
      // A spawn is made when its mask includes the current area and, unless initial, does not
      // include the previous one, because bodies kept from the previous area must not be spawned a
      // second time.
      boolean was = current != 0 && (areaMask & 1 << current - 1) != 0;
      boolean plays = (areaMask & 1 << current) != 0;
      if ((!was || initial) && plays)
      {
        short name = spawns[l];
        short sx = spawns[l + 1];
        short sy = spawns[l + 2];
        short orientation = spawns[l + 3];
        short group = spawns[l + 5];
        short param = spawns[l + 4];

        // Spawn points get half a pixel (32768) added in 16.16.
        int y = sy << 16;
        int x = sx << 16;

        Body s;
        if (Body.isActor(name))
        {
          int idx = spawnSprite((byte) name, x + 32768, y + 32768, orientation);
          // Kind 11 makes three actors at the same point, but only the first slot gets the area
          // mask and param.
          if (name == 11)
          {
            spawnSprite((byte) name, x + 32768, y + 32768, orientation);
            spawnSprite((byte) name, x + 32768, y + 32768, orientation);
          }

          if (idx < 0)
            continue;
          s = sprites[idx];
        }
        else
        {
          byte type = (byte) name;
          int si;
          if ((si = findFree(effects)) >= 0)
          {
            Turret m;
            (m = effects[si]).setPosX(x + 32768);
            m.init(y + 32768, type);
            m.setType(type);
            m.setSlot(si);
            m.setOrientation(orientation);

            // Effect kinds -8 to -13 go to the front of the draw order. The others go above the
            // player with flag 8, to the back with flag 16, or behind the player otherwise.
            if (m.getType() != -8 && m.getType() != -9 && m.getType() != -10 && m.getType() != -11 && m.getType() != -12
                && m.getType() != -13)
            {
              if (m.hasFlag(8))
              {
                sendAbovePlayer(m);
              }
              else if (m.hasFlag(16))
              {
                sendToBack(m);
              }
              else
              {
                sendBehindPlayer(m);
              }
            }
            else
            {
              sendToFront(m);
            }
          }

          if (si < 0)
          {
            continue;
          }
          s = effects[si];
        }

        s.setAreaMask(group);
        s.setParam(param);
      }
    }

    // Lights become turrets of type -26 that loop their animation at the back of the draw order.
    for (int k = 0; k < lightCount; k++)
    {
      int l = k << 2;
      short areaMask = lights[l + 3];
      if ((areaMask & 1 << current) != 0)
      {
        short name = lights[l];
        short sx = lights[l + 1];
        short sy = lights[l + 2];
        short group = lights[l + 3];

        int idx;
        if ((idx = findFree(effects)) >= 0)
        {
          Turret s;
          (s = effects[idx]).setPosX(sx << 16);
          s.setPosY(sy << 16);
          s.setAreaMask(group);
          s.setType(-26);
          s.setSlot(-1);
          s.getAnimator().play(name, true);

          sendToBack(s);
        }
      }
    }
  }

  /**
   * Returns the index of the first inactive body, or -1 when all of them are active.
   */
  private static int findFree(Body asprite[])
  {
    for (int i = 0; i < asprite.length; i++)
    {
      try
      {
        if (asprite[i].isActive())
          continue;
        return i;
      }
      catch (Exception e)
      {
        System.out.println(new StringBuffer().append("Exc in fnFo ").append(e).toString());
      }
    }

    return -1;
  }

  /**
   * Replaces the free slot's placeholder with a Vehicle for kinds 0 to 2, which also becomes car,
   * or with a Config otherwise. Returns the slot, or -1 when all 34 are in use.
   */
  private int spawnSprite(int type, int x, int y, int orientation)
  {
    int slot = findFree(sprites);
    if (slot < 0)
      return slot;
    int index = sprites[slot].getIndex();
    // The free slot's placeholder Actor is replaced by a concrete subclass. Its draw-order index
    // is carried over, so the shared bodies array keeps its order.
    if (type != 0 && type != 1 && type != 2)
    {
      sprites[slot] = new Config(super.game.getSpriteCache());
    }
    else
    {
      sprites[slot] = new Vehicle(super.game.getSpriteCache());
      car = (Vehicle) sprites[slot];
    }
    sprites[slot].attach(this);
    sprites[slot].setIndex(index);
    bodies[index] = sprites[slot];
    Actor ms;
    (ms = sprites[slot]).setPosX(x);
    ms.setPosY(y);
    ms.setOrientation(orientation);
    ms.setSlot(slot);
    ms.setType(type);
    sendBehindPlayer(ms);
    return slot;
  }

  /**
   * Tests the body's visible box, its position widened by visibleHalfWidth and visibleHalfHeight,
   * against the view rectangle around the camera.
   */
  final boolean isOnScreen(Body gameobject)
  {
    int left = cameraX - (halfW << 16);
    int right = cameraX + (halfW << 16);
    int top = cameraY - (halfH << 16);
    int bottom = cameraY + (halfH << 16);
    int bodyLeft = gameobject.getX() - gameobject.visibleHalfWidth;
    int bodyRight = gameobject.getX() + gameobject.visibleHalfWidth;
    int bodyTop = gameobject.getY() - gameobject.visibleHalfHeight;
    int bodyBottom = gameobject.getY() + gameobject.visibleHalfHeight;
    if (left <= bodyRight && right >= bodyLeft && top <= bodyBottom && bottom >= bodyTop)
      return true;
    return false;
  }

  /**
   * Plays the area's opening route from record offset 8 when that value is not negative.
   */
  private boolean startAreaRoute()
  {
    short step;
    if ((step = tileGrid.areas[area * 10 + 8]) >= 0)
    {
      playRoute(step);
      return true;
    }
    return false;
  }

  /**
   * Starts route i from the grid, or queues it while another route plays. Each sprite's key 9 and
   * each event's slot 2 are set to -1, trackIndex to -1, and next enters the first track; the
   * player's camera target is kept as the return point. The curtain closes and state 7 commits at
   * once.
   */
  public final void playRoute(int i)
  {
    if (state == 7)
    {
      queuedRoute = i;
      return;
    }
    player.stopMoving();
    routeWaiting = false;
    this.route = tileGrid.routes[i];

    this.route.spriteCache = super.game.getSpriteCache();
    this.route.setStart(requestedX >> 16, requestedY >> 16);
    updateCameraTarget();
    this.route.returnX = targetX >> 16;
    this.route.returnY = targetY >> 16;
    route.playing = true;
    route.trackIndex = -1;
    route.time = 0;
    for (int j = 0; j < route.tracks.length; j++)
    {
      KeyframeTrack track = route.tracks[j];

      for (int k = 0; k < track.spriteCount; k++)
      {
        track.keys[k * 10 + 9] = -1;
      }

      for (int k = 0; k < track.eventCount; k++)
      {
        track.events[k * 3 + 2] = -1;
      }
    }

    route.next();
    routeTextId = this.route.getTextId();
    ticker.visible = false;
    textPage = 0;
    int idx = this.route.getIconId();
    if (routeTextId != -1)
    {
      int width = super.game.getWidth() - 20;
      if (idx != -1)
      {
        ticker.show(idx, true);
        width -= super.game.getSpriteCache().getSpriteWidth(idx, 0);
      }
      super.game.wrapText(routeTextId, width);
    }
    closeCurtain();

    setState(7);
    applyState();
  }

  /**
   * Ends the route and opens the curtain. When the route was the area's last step, the level
   * completes in the last area, or the next area begins otherwise; any other route returns to
   * play. Level 0 does not add detections or coins on completion.
   */
  private void finishRoute()
  {
    openCurtain();
    short lastStep = tileGrid.areas[area * 10 + 9];
    int step;
    if ((step = route.step) == lastStep)
    {
      int lastArea = tileGrid.getAreaCount() - 1;
      if (area == lastArea)
      {
        int level = super.game.getLevelIndex();
        if (level != 0)
        {
          totalDetections += detections;
          commitCoins();
        }
        commitKills();

        super.game.saveProgress();

        if (super.game.isFinalLevel())
        {
          requestState(13);
        }
        else
        {
          setState(9);
        }
        applyState();
      }
      else
      {
        nextArea();
      }
    }
    else
    {
      setState(6);
    }
    // Step 0 releases models 81 and 83. The exit step switches type-36 turrets with flag 128 to
    // state 5 when every bit of area + 1 is in their levelMask, so area 2 needs bits 0 and 1.
    if (step == 0)
    {
      super.game.getSpriteCache().releaseModel(81);
      super.game.getSpriteCache().releaseModel(83);
      return;
    }
    if (step == exitStep)
    {
      Turret[] list = this.effects;
      for (int i = 0; i < list.length; i++)
      {
        Turret turret;
        int mask;
        if ((turret = list[i]).getType() == 36 && step == exitStep && ((mask = area + 1) & turret.levelMask) == mask)
        {
          if (turret.hasFlag(128))
            turret.setState(5);
        }
      }
    }
  }

  private final boolean isCurtainDone()
  {
    if (curtainTime >= curtainDuration)
      return true;
    return false;
  }

  /**
   * Closes the curtain over 300 ms. A closing curtain is left alone, and an opening one reverses
   * from its current height: after 100 ms of opening, it closes from time 200.
   */
  private void closeCurtain()
  {
    if (curtainActive && curtainTo == 48)
    {
      return;
    }
    else if (curtainActive && curtainTo == 0)
    {
      curtainTime = 300 - curtainTime;
    }
    else
      curtainTime = 0;
    curtainDuration = 300;
    curtainFrom = 0;
    curtainTo = 48;
    curtainActive = true;
  }

  /**
   * Opens the curtain only when it is closed or closing, reversing from the current height in the
   * same way; a fully closed curtain opens from time 0.
   */
  private void openCurtain()
  {
    if (!(curtainActive && curtainTo != 0))
    {
      return;
    }
    else
    {
      curtainTime = curtainTime >= 300 ? 0 : 300 - curtainTime;
      curtainDuration = 300;
      curtainFrom = 48;
      curtainTo = 0;
      curtainActive = true;
      return;
    }
  }

  private void paintCurtain(ClipPainter g)
  {
    int i = getCurtainHeight();
    g.setColor(0);
    g.fillRect(0, 0, super.game.getWidth(), i);
  }

  /**
   * Height in pixels: a closing curtain runs from 0 to 48 and an opening one from 48 to 0. Half
   * way, the ratio is 0x8000 and the height is 24 either way.
   */
  private int getCurtainHeight()
  {
    int ratio = FixedMath.div(curtainTime, curtainDuration);
    int range = curtainFrom - curtainTo;
    int done = ratio * range >> 16;
    int height;
    if (range > 0)
      height = range - done;
    else
      height = -done;
    return height;
  }

  public static int getArea()
  {
    return area;
  }

  /**
   * True for any value other than -1, including the car marker -2; spawnObjects checks for a car
   * area first.
   */
  private static boolean hasTimeLimit()
  {
    if (areaTimes[area] != -1)
      return true;
    return false;
  }

  public static final boolean isCarArea()
  {
    if (areaTimes[area] == -2)
      return true;
    return false;
  }

  /**
   * Leaves through the area's last-step route (record offset 9) or moves straight to the next
   * area. The driving level saves its medals when leaving area 1, and medal reset 4 restores them.
   */
  private void leaveArea()
  {
    short step;
    if ((step = tileGrid.areas[area * 10 + 9]) != -1)
    {
      playRoute(step);
    }
    else
    {
      nextArea();
    }

    if (isDriving() && area == 1)
    {
      savedMedals = medals;
    }
  }

  /**
   * Commits the area's tallies, carries the timer's remaining time into the next area, and keeps
   * only the bodies whose area mask includes the new area.
   */
  private void nextArea()
  {
    totalDetections += detections;
    commitCoins();
    commitKills();
    if (++area > 0)
    {
      timerCarry = timerLimit - timerElapsed;
    }
    for (int i = bodies.length - 1; i >= 0; i--)
    {
      Body s;
      if ((s = bodies[i]) != player && s.isActive() && (s.getAreaMask() & 1 << area) == 0)
      {
        removeSprite(s);
      }
    }

    spawnObjects(false);
    startAreaRoute();
  }

  /**
   * s must be in sprites or effects. Its slot gets a fresh placeholder at the same draw index
   * before s is reset.
   */
  public final void removeSprite(Body s)
  {
    int j = s.getIndex();
    int i;
    if (Body.isActor(s.getType()))
    {
      Actor as[] = sprites;
      for (i = 0; i < as.length && as[i] != s; i++) ;
      i = i < as.length ? i : -1;
      sprites[i] = new Actor(super.game.getSpriteCache());
      bodies[j] = sprites[i];
      bodies[j].setIndex(j);
      bodies[j].attach(this);
    }
    else
    {
      Turret ms[] = effects;
      for (i = 0; i < ms.length && ms[i] != s; i++) ;
      i = i < ms.length ? i : -1;
      effects[i] = new Turret(super.game.getSpriteCache());
      bodies[j] = effects[i];
      bodies[j].setIndex(j);
      bodies[j].attach(this);
    }
    s.reset();
  }

  /**
   * Builds the bonus text from message i, text 173 when flag is false, the turn count and text
   * 174, then shows it under the curtain. For ids 165 to 172 it sets medal bits 1 to 8 and makes
   * that slot blink.
   */
  public final void showBonus(int i, boolean flag)
  {
    Dialog text = Game.createText(i);

    if (!flag)
      text.append(Messages.getText(173, null));
    text.append(Integer.toString(turns));
    text.append(Messages.getText(174, null));

    super.game.setDialogText(text, super.game.getWidth() - 10);
    closeCurtain();
    setState(8);
    if (i == 165)
    {
      medals |= 2;
      lastMedal = 1;
      return;
    }
    if (i == 166)
    {
      medals |= 4;
      lastMedal = 2;
      return;
    }
    if (i == 167)
    {
      medals |= 8;
      lastMedal = 3;
      return;
    }
    if (i == 168)
    {
      medals |= 0x10;
      lastMedal = 4;
      return;
    }
    if (i == 169)
    {
      medals |= 0x20;
      lastMedal = 5;
      return;
    }
    if (i == 170)
    {
      medals |= 0x40;
      lastMedal = 6;
      return;
    }
    if (i == 171)
    {
      medals |= 0x80;
      lastMedal = 7;
      return;
    }
    if (i == 172)
    {
      medals |= 0x100;
      lastMedal = 8;
    }
  }

  /**
   * Converts the trigger's corner pair into x, y, width and height for intersects.
   */
  public final boolean isInTrigger(PlayerActor s, int index)
  {
    short aword2[] = tileGrid.triggers;
    int wx = index * 7;

    short y = aword2[wx + 1];
    short x = aword2[wx];
    int height = aword2[wx + 3] - y;
    if (s.intersects(x, y, aword2[wx + 2] - x, height))
    {
      return true;
    }
    return false;
  }

  /**
   * Places effect id at (x, y) and sorts it into the draw order the same way as spawned effects.
   * Returns its slot, or -1 when all 50 are in use.
   */
  public final int spawnEffect(int id, int x, int y)
  {
    int slot = findFree(effects);
    if (slot < 0)
    {
      return slot;
    }
    Turret os;
    (os = effects[slot]).setPosX(x);
    os.init(y, id);
    os.setType(id);
    os.setSlot(slot);

    if (os.getType() == -8 || os.getType() == -9 || os.getType() == -10 || os.getType() == -11 || os.getType() == -12 || os.getType() == -13)
    {
      sendToFront(os);
    }
    else if (os.hasFlag(8))
    {
      sendAbovePlayer(os);
    }
    else if (os.hasFlag(16))
    {
      sendToBack(os);
    }
    else
    {
      sendBehindPlayer(os);
    }
    return slot;
  }

  /**
   * Swaps the body with the first inactive slot above the player. It stays put when it is already
   * above the player or when no slot is free.
   */
  private void sendAbovePlayer(Body gameobject)
  {
    int index = player.getIndex();
    int sub;
    if ((sub = gameobject.getIndex()) >= index)
      return;
    Body all[] = bodies;
    for (int j = index + 1; j < all.length; j++)
    {
      Body other;
      if ((other = all[j]).isActive())
      {
        continue;
      }
      all[j] = gameobject;
      gameobject.setIndex(j);
      other.setIndex(sub);
      all[sub] = other;
      return;
    }
  }

  /**
   * Swaps the body with the nearest inactive slot below the player, or with the player's own slot
   * when that is inactive; with no free slot the order is unchanged.
   */
  private void sendBehindPlayer(Body gameobject)
  {
    int index = player.getIndex();
    int j;
    if ((j = gameobject.getIndex()) <= index)
      return;
    Body all[] = bodies;
    for (int k = index - 1; k >= 0; k--)
    {
      Body other;
      if ((other = all[k]).isActive())
      {
        continue;
      }
      all[k] = gameobject;
      gameobject.setIndex(k);
      other.setIndex(j);
      all[j] = other;
      return;
    }

    if (!all[index].isActive())
    {
      int ii = gameobject.getIndex();
      Body other = all[index];
      all[index] = gameobject;
      gameobject.setIndex(index);
      all[ii] = other;
      other.setIndex(ii);
      return;
    }
  }

  /**
   * Puts the body at index 0. When slot 0 is active, the entries before the first inactive slot
   * (or before the body itself) shift up one, so that slot reaches 0, and then the body is swapped
   * in.
   */
  private void sendToBack(Body gameobject)
  {
    int index;
    if ((index = gameobject.getIndex()) == 0)
      return;
    Body all[] = bodies;
    if (all[0].isActive())
    {
      int j = 0;
      while ((++j < all.length) && (all[j].isActive()) && (all[j] != gameobject)) ;
      if (j < all.length)
      {
        Body tempSpawn = all[j];
        for (; j > 0; j--)
        {
          all[j] = all[j - 1];
          all[j].setIndex(j);
        }

        all[0] = tempSpawn;
        all[0].setIndex(0);
        index = gameobject.getIndex();
      }
    }
    Body other = all[0];
    all[0] = gameobject;
    gameobject.setIndex(0);
    all[index] = other;
    other.setIndex(index);
  }

  /**
   * Mirror of sendToBack for the last index: entries after the first inactive slot from the end
   * shift down, and then the body takes the last slot.
   */
  private void sendToFront(Body gameobject)
  {
    Body all[] = bodies;
    int index = all.length - 1;
    int sub;
    if ((sub = gameobject.getIndex()) == index)
      return;
    if (all[index].isActive())
    {
      int j = index;
      while ((--j >= 0) && (all[j].isActive()) && (all[j] != gameobject)) ;
      Body spawn = all[j];
      for (; j < index; j++)
      {
        all[j] = all[j + 1];
        all[j].setIndex(j);
      }

      all[index] = spawn;
      all[index].setIndex(index);
      sub = gameobject.getIndex();
    }
    Body other = all[index];
    all[index] = gameobject;
    gameobject.setIndex(index);
    all[sub] = other;
    other.setIndex(sub);
  }

  /**
   * Requests state 2, where applyState calls Game.exitTo with mode 1 and this step.
   */
  private void leave(int step)
  {
    leaveMode = 1;
    leaveStep = step;
    requestState(2);
  }

  /**
   * The state waits in nextState until update sees the game's transition done; a repaint is
   * requested unless one is already running.
   */
  private void requestState(int msg)
  {
    nextState = msg;
    if (!super.game.isPainting())
      super.game.requestRepaint();
  }

  /**
   * j is a 16.16 y; the result is true below the current area's bottom edge.
   */
  public final boolean isBelowArea(int j)
  {
    if (j > tileGrid.areas[area * 10 + 3] << 16)
      return true;
    return false;
  }

  public final boolean isFirstLevel()
  {
    if (super.game.getLevelIndex() == 0)
      return true;
    return false;
  }

  public final boolean isSecondLevel()
  {
    if (super.game.getLevelIndex() == 1)
      return true;
    return false;
  }

  public final boolean isThirdLevel()
  {
    if (super.game.getLevelIndex() == 2)
      return true;
    return false;
  }

  public final boolean isStealthLevel()
  {
    if (super.game.getLevelIndex() == 4)
      return true;
    return false;
  }

  public final boolean isDriving()
  {
    if (super.game.getLevelIndex() == 7)
      return true;
    return false;
  }

  public final void addWatcher()
  {
    watchers++;
  }

  /**
   * Each detection restarts the blink of the newest segment. With flag set, the detecting watcher
   * stops counting, and watchers never drops below zero.
   */
  public final void addDetection(boolean flag)
  {
    detections++;
    if (flag)
    {
      watchers--;
      if (watchers < 0)
        watchers = 0;
    }
    detectionBlink = 0;
  }

  private void setTimerWarning(byte byte0)
  {
    timerWarning = byte0;
    timerWarnTime = 0;
  }

  /**
   * Gives back 10 seconds by lowering timerElapsed and returns to the waiting phase, which shows
   * the time for 2 s before counting resumes.
   */
  public final void addTime()
  {
    timerElapsed -= 10000;
    timerState = -1;
    setTimerWarning((byte) 0);
    dialog = Game.formatTime((long) (timerLimit - timerElapsed));
    super.game.playSound(15, 1);
  }

  public final void addKill()
  {
    super.game.playSound(15, 1);
    areaKills++;
  }

  // life pickup: the player's reserve is filled up
  public final void addLife()
  {
    super.game.playSound(15, 1);
    player.reserve = player.getMaxHealth();
  }

  public final boolean isHighway()
  {
    return highway;
  }

  public final void setHighway(boolean flag)
  {
    highway = flag;
  }

  private static void resetKills()
  {
    areaKills = 0;
    kills = 0;
  }

  private static void commitKills()
  {
    kills += areaKills;
    areaKills = 0;
  }

  private final void resetAlarm()
  {
    alarmTriggered = false;
    detections = 0;
    watchers = 0;
    alarmLevel = 0;
    alarmBlink = 0;
    detectionBlink = 0;
  }

  public final void setHealthWarning(byte byte0)
  {
    healthWarning = byte0;
    healthWarnTime = 0;
  }

  private void setCarWarning(byte byte0)
  {
    carWarning = byte0;
    carWarnTime = 0;
  }

  /**
   * The coin flies from the pickup's screen position to the HUD icon at (38, 16) over 1000 ms.
   */
  public final void collectCoin(int j, int k)
  {
    super.game.playSound(15, 1);
    int x = getOffsetX() + (j >> 16);
    int y = getOffsetY() + (k >> 16);
    coinX = x;
    coinY = y;
    coinDx = 38 - coinX;
    coinDy = 16 - coinY;
    areaCoins++;
    coinFlying = true;
    coinFlyTime = 0;
  }

  private static void resetCoins()
  {
    coins = 0;
    areaCoins = 0;
    coinFlying = false;
  }

  private static void commitCoins()
  {
    coins += areaCoins;
    coinFlying = false;
    areaCoins = 0;
  }

  /**
   * Draws the bars, frames, counters and meters over the playfield. Bar fills scale with health:
   * 30 out of 120 on a 100-pixel bar fills 25 pixels.
   */
  private void paintHud(ClipPainter g)
  {
    SpriteCache cache = game.getSpriteCache();
    int healthFill = player.getHealth() * healthBarWidth / player.getMaxHealth();

    g.setColor(16711680);
    g.fillRect(41, 6, healthBarWidth, 4);
    g.setColor(65280);
    g.fillRect(41, 6, healthFill, 4);

    // The car bar shows while the car is active and visible and none of the status bits 0x40c000
    // are set; for variant 1 only 0x400000 is checked.
    boolean quickBar = carActive && car.isVisible() && (car.getStatus() & 0x40c000) == 0;
    if (carActive && car.isVisible() && car.getVariant() == 1)
    {
      quickBar = (car.getStatus() & 0x400000) == 0;
    }
    if (quickBar)
    {
      // The car bar fills from the right, shows at least 1 pixel while the car has health, and for
      // variant 1 never shows less than a tenth.
      int carFill = car.getHealth() * carBarWidth / car.getMaxHealth();
      if (carFill == 0 && car.getHealth() > 0)
        carFill = 1;
      if (car.getVariant() == 1 && car.getHealth() < car.getMaxHealth() / 10)
      {
        carFill = car.getMaxHealth() / 10 * carBarWidth / car.getMaxHealth();
      }
      g.setColor(16711680);
      g.fillRect(72, 14, carBarWidth, 4);
      g.setColor(65280);
      g.fillRect(72 + carBarWidth - carFill, 14, carFill, 4);

      if (carWarning != -1)
      {
        // Warning frames blink 125 ms on and 125 ms off.
        if ((carWarnTime / 125 & 1) == 0)
        {
          switch (carWarning)
          {
          case 0:
            g.setColor(16711680);
            g.drawRect(72, 14, carBarWidth - 1, 3);
            break;

          case 1:
            g.setColor(16751616);
            g.drawRect(72 + carBarWidth - carFill, 14, carFill - 1, 3);
            break;

          default:
            break;
          }
        }
      }
    }

    if (healthWarning != -1)
    {
      if ((healthWarnTime / 125 & 1) == 0)
      {
        switch (healthWarning)
        {
        case 0:
          g.setColor(16711680);
          g.drawRect(41, 6, healthBarWidth - 1, 3);
          break;

        case 1:
          g.setColor(16751616);
          g.drawRect(41, 6, healthBarWidth - 1, 3);
          break;

        default:
          break;
        }
      }
    }

    cache.drawSprite(g, 85, 0, 0, 0);
    for (int x = 0; x < standWidth; x += standStep)
    {
      cache.drawSprite(g, 87, 0, standX + x, 0);
    }

    cache.drawSprite(g, 86, 0, standRightX, 0);
    if (alertLevel == 0)
    {
      cache.drawSprite(g, 69, 0, 2, 1);
    }
    else if (alertLevel == 1)
    {
      cache.drawSprite(g, 70, 0, 2, 1);
    }
    else if (alertLevel == 2)
    {
      cache.drawSprite(g, 71, 0, 2, 1);
    }

    if (quickBar)
    {
      cache.drawSprite(g, 83, 0, counterCenterX, 12);
      for (int x = 0; x < counterWidth; x += counterStep)
      {
        cache.drawSprite(g, 84, 0, counterExtX + x, 18);
      }

      cache.drawSprite(g, 88, 0, counterX, 0);

      // The critical icon shows on status 8192 or when health is under 40% of the maximum.
      boolean critical = car.getStatus() == 8192 || car.getHealth() < (car.getMaxHealth() << 2) / 10;
      if (car.getVariant() == 0)
      {
        cache.drawSprite(g, critical ? 77 : 72, 0, counterX + 5, 2);
      }
      else if (car.getVariant() == 1)
      {
        cache.drawSprite(g, critical ? 78 : 73, 0, counterX + 5, 2);
      }
      else if (car.getVariant() == 2)
      {
        cache.drawSprite(g, critical ? 79 : 74, 0, counterX + 5, 2);
      }
    }

    cache.drawSprite(g, 68, 0, 38, 16);
    // Counts below 100 get an extra space after the colon.
    int total = coins + areaCoins;
    game.drawText(new StringBuffer().append(total < 100 ? ": " : ":").append(total).toString(), 45, 13, 20);

    if (coinFlying)
      cache.drawSprite(g, 68, 0, coinX + coinFlyTime * coinDx / 1000, coinY + coinFlyTime * coinDy / 1000);

    if (timerActive)
    {
      SpriteCache timerCache = super.game.getSpriteCache();
      timerCache.drawSprite(g, 88, 0, counterX, 0);

      Messages.drawText(dialog, 19 + counterX, 18, 65);
      if (timerWarning != -1 && (timerWarnTime / 250 & 1) == 0)
      {
        switch (timerWarning)
        {
        case 0:
          g.setColor(65280);
          g.drawRect(5 + counterX, 4, 26, 24);
          break;

        case 1:
          g.setColor(16711680);
          g.drawRect(5 + counterX, 4, 26, 24);
          break;

        default:
          break;
        }
      }
    }
    else if (!carActive && isStealthLevel())
      paintAlarm(g);

    if (isDriving())
    {
      paintMedals(g);
      if (medalResetPending)
      {
        paintMedalReset(g);
        medalResetPending = false;
      }
    }

    if (car != null && car.getVariant() == 2 && car.isEscaping())
    {
      int y;
      int hBarY = (y = super.game.getHeight() - 16) + 5;
      int hBarW = super.game.getWidth() - 41;
      int lBarY = hBarY + 2;
      int lBarW = hBarW - 4;

      SpriteCache barCache;
      (barCache = super.game.getSpriteCache()).drawSprite(g, 75, 0, 1, y);
      barCache.setColor(g, 3);
      g.drawRect(19, hBarY, hBarW, 10);

      barCache.setColor(g, 22);
      g.fillRect(21, lBarY, lBarW, 6);

      int charge = player.getEnergy() * lBarW / player.getMaxEnergy();
      barCache.setColor(g, 25);
      g.fillRect(21, lBarY, charge, 6);
    }
  }

  /**
   * Eight slots 25 pixels apart. Won medals use sprite 80, with 81 for slot 8 and 82 for slot 4,
   * and the newest slot blinks every 250 ms for 2000 ms after a new medal.
   */
  private void paintMedals(ClipPainter g)
  {
    SpriteCache cache = game.getSpriteCache();

    int y = game.getHeight() - 22;
    g.setColor(0);
    g.fillRect(0, y - 1, game.getWidth(), 24);

    for (int b = 1; b <= 8; b++)
    {
      if ((medals & 1 << b) == 0)
        cache.drawSprite(g, 76, 0, 2 + 25 * (b - 1), y);
      else if (b == 8)
        cache.drawSprite(g, 81, 0, 2 + 25 * (b - 1), y);
      else if (b == 4)
        cache.drawSprite(g, 82, 0, 2 + 25 * (b - 1), y);
      else 
        cache.drawSprite(g, 80, 0, 2 + 25 * (b - 1), y);
    }

    if (medalBlink < 2000 && (medalBlink / 250 & 1) == 0)
    {
      cache.drawSprite(g, 76, 0, 2 + 25 * (lastMedal - 1), y);
    }
  }

  /**
   * Applies a queued reset during paint: 4 restores the medals saved on leaving area 1 and blanks
   * slots 5 to 8, and 8 clears all medals.
   */
  private void paintMedalReset(ClipPainter g)
  {
    SpriteCache cache = super.game.getSpriteCache();
    int y = super.game.getHeight() - 22;

    if (medalReset > 0)
    {
      if (medalReset == 4)
      {
        medals = savedMedals;
        for (byte b = 1; b <= 8; b++)
          if (b > 4)
            cache.drawSprite(g, 76, 0, 2 + 25 * (b - 1), y);
        return;
      }
      if (medalReset == 8)
      {
        medals = 0;
        for (byte b = 1; b <= 8; b++)
          cache.drawSprite(g, 76, 0, 2 + 25 * (b - 1), y);
      }
    }
  }

  /**
   * Stealth meter with three detection segments and a bar filled by alarmLevel out of 10000. It
   * blinks by alarmBlink for the first 5 s after a reset, and by the alarm level itself while that
   * is above zero.
   */
  private void paintAlarm(ClipPainter g)
  {
    int y = super.game.getHeight() - 16;

    SpriteCache cache = super.game.getSpriteCache();

    int borderWidth = super.game.getWidth() - 37;
    int barWidth = borderWidth - 2;
    int fillWidth = barWidth - 2;
    int segmentWidth = (barWidth - 4) / 3;
    // Example: an alarmLevel of 5000 on a 200-pixel fill gives 100 pixels.
    int alarmWidth = alarmLevel * fillWidth / 10000;
    boolean blink = alarmBlink < 5000 && (alarmBlink / 625 & 1) == 0 || alarmLevel > 0 && (alarmLevel / 625 & 1) == 0;

    cache.setColor(g, 3);
    g.fillRect(16, y + 3, borderWidth, 10);
    g.fillRect(0, y, 16, 16);

    cache.setColor(g, 23);
    g.fillRect(17, y + 9, barWidth, 5);

    cache.setColor(g, 24);
    g.fillRect(18, y + 10, fillWidth, 4);

    for (int b = 1; b <= 3; b++)
    {
      if (b <= detections)
      {
        if (b == detections && detectionBlink < 3000 && (detectionBlink / 625 & 1) == 0)
          cache.setColor(g, 1);
        else
          g.setColor(16724480);
      }
      else
        cache.setColor(g, 1);

      g.fillRect(17 + (b - 1) * (segmentWidth + 2), y + 4, segmentWidth, 4);
    }

    if (blink)
      g.setColor(4408131);
    else
      g.setColor(6250335);

    g.drawRect(1, y + 1, 13, 13);
    g.drawRect(17, y + 9, fillWidth + 1, 5);

    if (alarmBlink < 5000 && blink || alarmLevel != 0 || alarmBlink >= 5000)
    {
      g.setColor(16776960);
      g.fillRect(18, y + 10, fillWidth, 4);
      if (blink)
        g.setColor(16776960);
      else
        g.setColor(16724480);

      g.fillRect(7, y + 3, 3, 7);
      g.fillRect(7, y + 11, 3, 2);
      g.setColor(16724480);
      g.fillRect(18, y + 10, alarmWidth, 4);
    }
  }

  /**
   * Pauses play, building the pause menu once and selecting its resume item.
   */
  private void pause()
  {
    paused = true;
    if (pauseMenu == null)
    {
      short[] ids;
      Widgets.setTitle(ids = Widgets.createMenu(10), 47);
      Widgets.addItem(ids, 48);
      Widgets.addItem(ids, 49);
      Widgets.addItem(ids, 25);
      Widgets.addItem(ids, 26);
      Widgets.addItem(ids, 50);
      pauseMenu = ids;
    }
    Widgets.select(pauseMenu, (short) 48);
    updateSoftKeys();
  }

  /**
   * Sets pendingState directly instead of through setState, so play is committed on the next tick
   * even when state is already 6.
   */
  private void resume()
  {
    paused = false;
    pendingState = 6;
    updateSoftKeys();
  }

  /**
   * Only area 0 restarts the music: the current music stops, the calling thread waits 200 ms, and
   * then the car, timed or plain track plays.
   */
  private void playAreaMusic()
  {
    if (area == 0)
    {
      super.game.stopMusic();

      try
      {
        Thread.sleep(200L);
      }
      catch (Exception e)
      {
      }
      if (isCarArea())
      {
        super.game.playSound(5, 1);
        return;
      }
      if (hasTimeLimit())
      {
        super.game.playSound(19, 1);
        return;
      }
      super.game.playSound(14, 1);
    }
  }
}
