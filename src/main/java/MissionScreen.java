/*
 * Runs mission mode as a state machine: onKey is called with the elapsed milliseconds and key
 * bitmasks and advances the state, and paint draws the screen for that state. Loading a round and
 * leaving for the menu run on a worker thread started by startLoading or startExit. That thread
 * spins until onKey has counted the two-second fade down and cleared transitionPending. A round
 * goes from the upgrade shop through a countdown and the race to a result screen and then a reward
 * screen, which restarts with the next round or exits. Money and the per-weapon ammo and per-car
 * armour and nitro stocks are static and outlive each round; loadWeapon copies them into the
 * player car before a race and saveWeapon copies them back afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core race flow for mission mode, including setup, shop and scene updates.
 */
public final class MissionScreen implements Runnable {
    // Result and labels
    static BitmapFont bestTimeLabel = new BitmapFont("-", BitmapFont.FONT_BIG);
    static BitmapFont scoreLabel = new BitmapFont("-", BitmapFont.FONT_BIG);
    // Best times per round, in seconds
    public static int[] bestTimes = {600,600,600,600,600,600,600,600,600};
    /**
     * Held at 0 during the countdown, then advanced one step each time subTicks passes 1000 ms in
     * an unpaused race.
     */
    public static int elapsedSeconds = 0;

    /**
     * Built when the race is paused and set back to null on resume or exit; paintPause draws it
     * only while it is non-null.
     */
    static BitmapFont overlayLabel;
    public static boolean paused = false;
    public static boolean cleared = false;  // true when the player vehicle wins
    public static boolean gaveUp = false;
    public static boolean endingShown = false;

    /**
     * Arrays indexed by weapon have five entries, covering weaponIndex and maxWeaponIndex up to 4.
     * Arrays indexed by car have four, covering carIndex up to 3.
     */
    static final int[] ammoCosts={25,50,75,100,125};
    static final int[] armourCosts={10,15,20,25};
    static final int[] nitroCosts={40,60,80,100};
    static final int[] maxAmmo={20,18,16,12,10};
    static final int[] maxArmour={10,10,10,10};
    /**
     * Nitro is stored in thousandths of a displayed unit. The HUD, the shop and the nitro bar all
     * divide by 1000, so a cap of 30000 shows as 30.
     */
    static final int[] maxNitro={30000,28000,26000,24000};
    static final int[] ammoRefills={10,8,8,6,4};
    static final int[] hitDamage={1,1,2,2,3};
    static int money=0;
    /**
     * Only its length is read here, which makes weaponCount 5.
     */
    static int[] levelB={0,0,0,0,0};
    static int[] ammoLevels={0,0,0,0,0};
    /**
     * Armour levels start at their caps.
     */
    static int[] armourLevels={maxArmour[0],maxArmour[1],maxArmour[2],maxArmour[3]};
    /**
     * Nitro starts at one eighth of the cap: for car 0 that is 30000>>3 = 3750, shown as 3 units.
     */
    static int[] nitroLevels={maxNitro[0]>>3,maxNitro[1]>>3,maxNitro[2]>>3,maxNitro[3]>>3};
    static final int weaponCount=levelB.length;
    /**
     * Highest round reached so far. prepareNextTurn raises it by one on the first win of that
     * round and stops at 8.
     */
    static int maxRound=0;
    /**
     * maxWeaponIndex and maxCarIndex bound what run can hand to opponents and what the reward
     * screen can equip.
     */
    static int maxWeaponIndex=0;
    static int maxCarIndex=0;
    static int weaponIndex=0;
    static int carIndex=0;
    /**
     * Zero-based; paintMenu shows roundNumber+1, and timeLimit and the reward scale with it.
     */
    static int roundNumber=0;
    /**
     * Set every race frame by finishRound from the player's trackPos; any value above 1 ends the
     * race.
     */
    static int rank=1;
    /**
     * Player's place from 1 to 10. finishRound recomputes it every race frame, and the HUD, the
     * reward and the loss message read it.
     */
    static int position=10;
    /**
     * Wrapped reward-screen text, filled by prepareNextTurn and drawn by paintShop one entry per
     * line.
     */
    static String[] messageLines;

    /**
     * State:
     * 0 idle, 1 loading, 2 upgrade shop, 3 countdown, 4 exiting,
     * 5 racing, 6 result, 7 reward screen
     */
    static int state;
    /**
     * Handshake with the worker thread. run waits while this is true, and only onKey in states 1
     * and 4 clears it, once transitionTimer has run out.
     */
    boolean transitionPending=true;
    /**
     * Milliseconds left of the current fade. paintFade, paintBar and paintResult size their shapes
     * from it, and text waits until it reaches 0.
     */
    int transitionTimer;

    static GameScreen main;
    static Landscape level=null;
    /**
     * Ten cars, with racers[0] as the player car; run fills the array and shares it with the level
     * as level.racers.
     */
    static Car[] racers;

    /**
     * Indexed by carIndex and maxCarIndex.
     */
    Image[] weaponIcons;
    /**
     * Indexed by weaponIndex and maxWeaponIndex.
     */
    Image[] weaponImages;
    /**
     * The newly unlocked image on the reward screen, or null. onKey and paintShop tell a weapon
     * from a car by comparing this reference with the two arrays.
     */
    Image selectedItem=null;
    Image headerImage=null;

    // Race resources
    static Image fanImage;
    static Image resultImage;
    /**
     * releaseResources does not clear coinIcon, hudFrame, blinkImage or marker, so after the first
     * load run skips them.
     */
    static Image coinIcon;
    static Image hudFrame;
    static Image blinkImage;
    static Image marker;

    // Overlay drawn while bounceTimer is positive
    static Image backdrop=null;
    /**
     * Counts down by delta in an unpaused race; paint shows the backdrop while it is positive.
     */
    static int bounceTimer=0;

    /**
     * Alternates between 0 and 1 on each HUD repaint that shows the warning, choosing which half
     * of blinkImage is visible.
     */
    int blinkPhase=0;
    BitmapFont ammoLabel = new BitmapFont();
    BitmapFont positionLabel  = new BitmapFont();
    BitmapFont speedLabel  = new BitmapFont();
    BitmapFont timeLabel  = new BitmapFont();
    /**
     * The last* fields hold the values the HUD last drew, so paintHud can tell when a half needs
     * repainting.
     */
    int lastElapsed;
    int lastSpeed;
    int lastNitro;
    int lastPosition;
    int lastAmmo;
    int lastArmour;
    int lastCooldown;

    /**
     * Milliseconds left before the race. run sets it to 5000, and onKey lowers it in state 3.
     */
    static int countdown=0;
    /**
     * Setting either flag forces the next paintHud to redraw that half. Pausing, resuming and
     * starting the race set both.
     */
    boolean topDirty = true;
    boolean bottomDirty = true;
    /**
     * Shop row under the cursor: 0 nitro, 1 ammo, 2 armour. moveCursor wraps it at both ends.
     */
    int selectedRow;
    /**
     * Leaves state at 0, so paint draws nothing and onKey ignores keys until startLoading is
     * called.
     */
    public MissionScreen(GameScreen screen) {
        new BitmapFont();
        GameScreen.clearMenuImages();
        selectedRow=0;
        paused=false;
        topDirty=true;
        bottomDirty=true;
        state=0;
        main=screen;
        weaponImages=GameScreen.digitImages;
        weaponIcons=GameScreen.statImages;
        selectedItem=null;
        racers=new Car[10];
        backdrop=null;
        new BitmapFont("1");
    }

    /**
     * Drops the level, the scene objects, the racers and two round images. Only slots 0 and 1 of
     * each Landscape image array are cleared, so coinImages[2], which paintUpgrades draws, stays
     * set.
     */
    private static void releaseResources() {
        Landscape.speedUpImages[1]=null;
        Landscape.speedUpImages[0]=null;
        Landscape.repairImages[1]=null;
        Landscape.repairImages[0]=null;
        Landscape.coinImages[1]=null;
        Landscape.coinImages[0]=null;
        Landscape.nitroImages[1]=null;
        Landscape.nitroImages[0]=null;
        Landscape.bigFuelImages[1]=null;
        Landscape.bigFuelImages[0]=null;
        Landscape.healthImages[1]=null;
        Landscape.healthImages[0]=null;
        Landscape.slowImages[1]=null;
        Landscape.slowImages[0]=null;
        Landscape.releaseImages();
        level=null;
        SceneObject.clearAll();
        if(racers!=null){
            for(int i=0;i<racers.length;i++) {
                racers[i] = null;
            }
            racers = null;
        }
        fanImage=null;
        resultImage=null;
    }
    /**
     * Milliseconds. restartRound resets it to 20000 minus 500 per round, so round index 3 gets
     * 18500.
     */
    static int timeLimit=60000;
    /**
     * In state 1 this builds a round and opens the shop; in state 4 it frees everything and
     * returns to the menu. Both branches first spin on transitionPending, so their work starts
     * only after the key thread has finished the fade.
     */
    public final void run() {
        if(state==1) {
            while(transitionPending) Thread.yield();
            Thread.yield();
            level=new Landscape(0,16,240,272,120,180,220);
            // Each image is loaded only if it is null, so images kept across rounds are not loaded
            // again.
            if(fanImage==null) fanImage=GameScreen.loadImage(18775,530,2);
            if(resultImage==null) resultImage=GameScreen.loadImage(19305,234,2);
            if(coinIcon==null) coinIcon=GameScreen.loadImage(22144,765,2);
            if(hudFrame==null) hudFrame=GameScreen.loadImage(22909,608,2);
            if(blinkImage==null) blinkImage=GameScreen.loadImage(23517,170,2);
            if(marker==null) marker=GameScreen.loadImage(23687,186,2);
            if(headerImage==null) headerImage=GameScreen.loadImage(14391,495,1);
            // The player car takes the chosen car and weapon. It is also stored as Car.playerCar,
            // which loadWeapon, saveWeapon and the HUD read.
            Car.playerCar=racers[0]=new Car(level,carIndex,weaponIndex);
            for(int k=1;k<racers.length;k++) {
                // Opponents with an index up to maxCarIndex use car index k, and the rest pick a
                // car in 0..maxCarIndex. Math.abs of a remainder by n falls in 0..n-1, so weapon
                // types fall in 0..maxWeaponIndex.
                if(k<=maxCarIndex) racers[k]=new Car(level,k,Math.abs(Car.random.nextInt()%(maxWeaponIndex+1)));
                else racers[k]=new Car(level,Math.abs(Car.random.nextInt()%(maxCarIndex+1)),Math.abs(Car.random.nextInt()%(maxWeaponIndex+1)));
            }
            level.racers=racers;
            Thread.yield();
            // Copies the stored ammo, armour and nitro into the new player car. Leaving the shop
            // calls it again to pick up purchases.
            loadWeapon();
            for(int index=1;index<racers.length;index++) {
                // The first argument is 150<<16 for every opponent. The second grows by 2560<<16
                // per index, so racer 1 gets 2560<<16 and racer 9 gets 23040<<16.
                racers[index].shift(9830400,(index*2560)<<16);
            }
            position=10;
            // Runs one 1 ms update with no keys held before the shop opens.
            level.update(1,0,0,0);
            countdown=5000;
            state=2;
            GameScreen.setMessages(StringTable.strings[69],StringTable.strings[1]);
        } else if(state==4) {
            while(transitionPending) Thread.yield();
            Thread.yield();
            releaseResources();
            state=0;
            // Menu images are reloaded before control goes back to the menu screen.
            GameScreen.loadMenuImages(true);
            main.returnToMenu();
        }
    }

    /**
     * The state is set before the thread starts, so run sees state 1. onKey counts down the 2000
     * ms timer and then releases the thread.
     */
    public final void startLoading() {
        state=1;
        transitionPending=true;
        transitionTimer=2000;
        (new Thread(this)).start();
    }

    private void startExit() {
        state=4;
        transitionPending=true;
        transitionTimer=2000;
        (new Thread(this)).start();
    }

    /**
     * Clears the finished round's level and cars but keeps the image fields, then loads the next
     * round with a shorter timeLimit.
     */
    private void restartRound() {
        level=null;
        SceneObject.clearAll();
        for(int i=0;i<racers.length;i++) racers[i]=null;
        timeLimit=20000-(roundNumber*500);
        startLoading();
    }

    /**
     * Each state draws its own screen. Pause and backdrop overlays are drawn last so they sit on
     * top of the field or the shop.
     */
    public final void paint(Graphics graphics) {
        switch(state) {
        case 1: // Loading
            paintMenu(graphics,true);
            break;
        case 2: // Upgrade screen
            paintUpgrades(graphics);
            if(paused) paintPause(graphics);
            break;
        case 3: // 3-2-1 countdown
            paintField(graphics);
            paintCountdown(graphics);
            if(paused) paintPause(graphics);
            break;
        case 4: // Exiting
            paintMenu(graphics,false);
            break;
        case 5: // Race
            paintField(graphics);
            if(bounceTimer>0) paintBackdrop(graphics);
            if(paused) paintPause(graphics);
            break;
        case 6:
            paintField(graphics);
            paintResult(graphics);
            break;
        case 7:
            paintShop(graphics);
            break;
        default:
            break;
        }
    }

    private void paintField(Graphics graphics) {
        if(level!=null) level.paint(graphics);
        paintHud(graphics);
    }

    /**
     * Redraws only the dirty halves of the HUD; a clean half stays as an earlier frame drew it.
     */
    private void paintHud(Graphics graphics) {
        graphics.setClip(0,0,240,320);
        // Speed is shown as speed>>8, so 25600 shows as 100. Nitro drops its thousandths, so 3750
        // shows as 3.
        int speedReadout = Car.playerCar.speed >> 8;
        int nitroUnits = Car.playerCar.nitro / 1000;
        boolean noArmour = (Car.playerCar.armour <= 0);
        // Each half of the HUD repaints only when a value it shows changes. Spinning, or having no
        // armour, keeps the top half repainting every frame so the warning can blink.
        if(!topDirty
                && (elapsedSeconds!=lastElapsed||speedReadout!=lastSpeed||Car.playerCar.spinning||noArmour)) {
            topDirty = true;
        }
        if(!bottomDirty
                && (nitroUnits!=lastNitro||position!=lastPosition||Car.playerCar.ammo!=lastAmmo ||
                Car.playerCar.armour!=lastArmour||Car.playerCar.chaseCooldown!=lastCooldown)) {
            bottomDirty = true;
        }
        if(topDirty) {
            graphics.drawImage(hudFrame, 0, 0, Graphics.TOP|Graphics.LEFT);
            // Speed readout
            lastSpeed = speedReadout;
            speedLabel.setText(""+speedReadout,BitmapFont.FONT_MEDIUM);
            speedLabel.draw(graphics,234,2,Graphics.TOP|Graphics.RIGHT);
            // Race timer (mm:ss)
            lastElapsed = elapsedSeconds;
            // For example, 75 seconds gives clockMinutes 1 and clockSeconds 15, padded to "01:15".
            int clockMinutes=elapsedSeconds/60;int clockSeconds=elapsedSeconds%60;
            timeLabel.setText(""+((clockMinutes<10)?("0"+clockMinutes):(""+clockMinutes))+":"+((clockSeconds<10)?("0"+clockSeconds):(""+clockSeconds)),BitmapFont.FONT_MEDIUM);
            timeLabel.draw(graphics,37, 2,Graphics.TOP|Graphics.RIGHT);
            if(Car.playerCar.spinning||Car.playerCar.armour<=0) {
                // Flashing warning
                int blinkWidth=blinkImage.getWidth()>>1;
                int blinkLeft=120-(blinkWidth>>1);
                if(!paused) blinkPhase=1-blinkPhase;
                graphics.setClip(blinkLeft,1,blinkWidth,blinkImage.getHeight());
                graphics.drawImage(blinkImage, blinkLeft-blinkWidth*blinkPhase, 1,Graphics.TOP|Graphics.LEFT);
                graphics.setClip(0,0,240,320);
            }
            topDirty=false;
        }
        if(bottomDirty) {
            graphics.drawImage(weaponImages[weaponIndex],0,320, Graphics.BOTTOM|Graphics.LEFT);
            graphics.drawImage(coinIcon,240,320,Graphics.BOTTOM|Graphics.RIGHT);
            // A red outline around the weapon image marks a positive chaseCooldown.
            if(Car.playerCar.chaseCooldown>0) {
                graphics.setColor(0xff0000);
                int cooldownHeight = weaponImages[weaponIndex].getHeight();
                graphics.drawRect(0, 320 - cooldownHeight, weaponImages[weaponIndex].getWidth() - 1, cooldownHeight - 1);
            }
            lastCooldown=Car.playerCar.chaseCooldown;
            lastAmmo=Car.playerCar.ammo;
            // Bottom HUD: ammo count
            ammoLabel.setText(""+(Car.playerCar.ammo<10?("0"+Car.playerCar.ammo):(""+Car.playerCar.ammo)),BitmapFont.FONT_MEDIUM);
            ammoLabel.draw(graphics,53,302,Graphics.TOP|Graphics.RIGHT);
            // Bottom HUD: nitro bar
            lastNitro=nitroUnits;
            graphics.setColor(0x50f0f0);
            int barX=105;
            // At most 20 ticks, each 2 pixels wide on a 3-pixel pitch from x=105, so a full bar
            // ends at x=164.
            int displayUnits = lastNitro < 20 ? lastNitro : 20;
            for(int n=0;n<displayUnits;n++) {
                graphics.fillRect(barX,309,2,6);
                barX+=3;
            }
            // Bottom HUD: current rank
            lastPosition=position;
            positionLabel.setText(""+position,BitmapFont.FONT_MEDIUM);
            positionLabel.draw(graphics, 236, 302, Graphics.TOP|Graphics.RIGHT);
            // Bottom HUD: armour markers
            lastArmour=Car.playerCar.armour;
            // One marker per armour point, 6 pixels apart from x=106. Zero or negative armour
            // draws none.
            int markerLeft=106;
            for(int k=0;k<Car.playerCar.armour;k++) {
                if(marker!=null) graphics.drawImage(marker,markerLeft,290,Graphics.TOP|Graphics.LEFT);
                markerLeft+=6;
            }
            bottomDirty = false;
        }
    }

    private static void paintCountdown(Graphics graphics) {
        // Above 2000 ms this uses frame 0 and above 1000 frame 1, otherwise frame 2. frameEdges
        // gives each frame's left and right x in fanImage, so the widths are 122, 138 and 116.
        int frameIndex=countdown>2000?0:(countdown>1000?1:2);
        graphics.setColor(0xffffff);
        for(int k=0;k<8;k++) {
            graphics.fillRect(0,45+k*3,240,2);
        }
        // Below 2000 ms the frame is hidden whenever countdown%1000 is over 800, that is, for the
        // first 200 ms of each second: at 1850 it is hidden, at 1750 it is shown.
        if(countdown>=2000||(countdown%1000)<=800) {
            int frameWidth=frameEdges[frameIndex+1]-frameEdges[frameIndex];
            int frameHeight=fanImage.getHeight();
            graphics.setClip(120-frameWidth/2,45+frameHeight/2,frameWidth,frameHeight);
            graphics.drawImage(fanImage,120-frameWidth/2-frameEdges[frameIndex],45+frameHeight/2,Graphics.TOP|Graphics.LEFT);
        }
    }
    /**
     * Left edges of the three frames in fanImage, followed by the right edge of the last one.
     */
    static final int[] frameEdges= {
        0,122,260,376
    };
    private void paintResult(Graphics graphics) {
        graphics.setColor(0xffffff);
        for(int k=0;k<8;k++) {
            graphics.fillRect(0,45+k*3,240,2); // draw 8 white bars
        }
        int resultWidth=resultImage.getWidth();
        int resultHeight=resultImage.getHeight();
        graphics.drawImage(resultImage,120-resultWidth/2,45+resultHeight/2,Graphics.TOP|Graphics.LEFT);
        // The box grows as transitionTimer falls: at 1000 it is 110 by 80, and at 0 it is 220 by
        // 160, centred on (120,160).
        int fadeHeight=160-(160*transitionTimer/2000);int fadeWidth=220-(220*transitionTimer/2000);
        graphics.setColor(0x880101);
        graphics.fillRect(120-fadeWidth/2,160-fadeHeight/2,fadeWidth,fadeHeight);
        // MIDP setColor ignores the top byte, so this draws RGB 0xafaf00.
        graphics.setColor(0xffafaf00);
        graphics.drawRect(120-fadeWidth/2,160-fadeHeight/2,fadeWidth,fadeHeight);
        // The labels finishRound set appear only once the box is full size.
        if(transitionTimer==0) {
            if(bestTimeLabel!=null) bestTimeLabel.draw(graphics,120,150,Graphics.TOP|Graphics.HCENTER);
            if(scoreLabel!=null) scoreLabel.draw(graphics,120,170,Graphics.TOP|Graphics.HCENTER);
        }
        paintBar(graphics);
    }

    private void paintFade(Graphics graphics) {
        // Scene transition fade
        graphics.setColor(0x880101);
        // At 2000 ms this gives -40, which is clamped to 0, so the bars appear only below 1600. At
        // 0 each bar is 160 high and together they cover all 320 rows.
        int fadeHeight=160-transitionTimer/10;
        if(fadeHeight<0) fadeHeight=0;
        graphics.fillRect(0,0,240,fadeHeight);
        graphics.fillRect(0,320-fadeHeight,240,fadeHeight);
    }

    private void paintMenu(Graphics graphics, boolean showRound) {
        // During the fade only the closing bars are drawn. Afterwards the screen shows the round
        // number (loading only) and a hint.
        if(transitionTimer!=0) {
            paintFade(graphics);
        } else {
            graphics.setColor(0x880101);
            graphics.fillRect(0,0,240,320);
            if(showRound) {
                BitmapFont roundText = new BitmapFont(StringTable.strings[51]+(roundNumber+1),BitmapFont.FONT_BIG);
                roundText.draw(graphics,120,80,Graphics.TOP|Graphics.HCENTER);
                roundText.clear();
            }
            BitmapFont hintText = new BitmapFont(StringTable.strings[47],BitmapFont.FONT_MEDIUM);
            hintText.draw(graphics,120,160,Graphics.TOP|Graphics.HCENTER);
            hintText.clear();
        }
    }

    private static void paintBackdrop(Graphics graphics) {
        if(backdrop!=null) {
            graphics.setClip(0,16,240,304);
            // The offset is 0 while bounceTimer is above 400, then (400-bounceTimer)/4: at 200 it
            // is 50 and near 0 it approaches 100, so the image slides up over the last 400 ms.
            int offset=(bounceTimer>400?0:400-bounceTimer)>>2;
            graphics.drawImage(backdrop,120,160-offset,(Graphics.BOTTOM|Graphics.HCENTER));
            graphics.setClip(0,0,240,320);
        }
    }
    /**
     * Called every frame. It drives every timer in this class, and the worker thread started by
     * startLoading and startExit waits on its fade countdown.
     */
    public final void onKey(int delta,int keysHeld,int keysPressed,int keysReleased) {
        switch(state) {
        case 0:
            break;
        case 1:
            Car.autoShift=true;
            // Counts the fade down. The first call that finds the timer at or below zero clears
            // transitionPending, which releases the waiting run thread.
            if(transitionPending) {
                if(transitionTimer>0) {
                    transitionTimer-=delta;
                    return;
                }
                transitionTimer=0;
                transitionPending=false;
                return;
            }
            break;
        case 2:
            moveCursor(keysPressed);
            if((keysPressed&0x20)!=0) startExit();
            else if((keysPressed&0x1090)!=0) {
                // moveCursor changed only the stored arrays, so purchases reach the player car
                // here before the countdown.
                loadWeapon();
                state=3;
            }
            break;
        case 3:
            elapsedSeconds=0;
            countdown-=delta;
            if(countdown<0) {
                state=5;Car.autoShift=false;
                elapsedSeconds=0;subTicks=0;
                bottomDirty=true;topDirty=true;
            }
            // This holds only on the call whose delta carries countdown across 900, so the sound
            // plays once.
            if(countdown<=900&&countdown+delta>900) SoundManager.play(1);
            break;
        case 4:
            Car.autoShift=true;
            if(transitionPending) {
                if(transitionTimer>0) {
                    transitionTimer-=delta;
                    return;
                }
                transitionTimer=0;
                transitionPending=false;
                return;
            }
            break;
        case 5:
            // While paused, no time counts and neither the level nor bounceTimer advances; only
            // bits 0x10 and 0x20 are handled.
            if(paused) {
                if((keysPressed&0x10)!=0) {
                    paused=false;
                    Car.autoShift=false;
                    overlayLabel=null;
                    bottomDirty=true;topDirty=true;
                    return;
                }
                if((keysPressed&0x20)!=0) {
                    paused=false;
                    Car.autoShift=false;
                    startExit();
                    bottomDirty=true;topDirty=true;
                    return;
                }
                return;
            } else {
                // At most one second is counted per call, and the remainder carries over: a delta
                // of 50 that brings subTicks to 1050 adds a second and keeps 50.
                subTicks+=delta;
                if(subTicks>1000) {subTicks-=1000;elapsedSeconds++;}
                level.update(delta,keysHeld,keysPressed,keysReleased);
                // Can switch to state 6 when the player finishes, which starts the result screen's
                // 2000 ms animation.
                finishRound();
                if(bounceTimer>0) bounceTimer-=delta;
                if((keysPressed&0x20)!=0) {
                    paused=true;
                    Car.autoShift=true;
                    overlayLabel=new BitmapFont(StringTable.strings[2],BitmapFont.FONT_BIG);
                    bottomDirty=true;topDirty=true;
                    GameScreen.setMessages(StringTable.strings[3],StringTable.strings[1]);
                    return;
                }
            }
            break;
        case 6:
            Car.autoShift=true;
            // The result screen waits out its box animation before it accepts bit 0x20.
            if(transitionTimer>delta) {
                transitionTimer-=delta;
                return;
            }
            transitionTimer=0;
            if((keysPressed&0x20)!=0) {
                // prepareNextTurn runs before saveWeapon. On a first win in round 0, the ammo it
                // restores from ammoLevels is therefore what saveWeapon writes back.
                prepareNextTurn();
                saveWeapon();
                state=7;
                transitionTimer=2000;
                if(cleared) {
                    if(gaveUp) GameScreen.setMessages(null,StringTable.strings[1]);
                    else GameScreen.setMessages(StringTable.strings[50],StringTable.strings[1]);
                }
                else GameScreen.setMessages(StringTable.strings[49],StringTable.strings[1]);
                return;
            }
            break;
        case 7:
            if(transitionTimer>delta) {
                transitionTimer-=delta;
                return;
            }
            transitionTimer=0;
            if((keysPressed&0x1090)!=0) {
                // Once prepareNextTurn has set gaveUp, this branch is skipped and only bit 0x20
                // leaves the screen. roundNumber advances only after a win, so a lost round is
                // played again.
                if(!gaveUp) {
                    if(cleared&&roundNumber<=maxRound) roundNumber++;
                    gaveUp=false;
                    cleared=false;
                    restartRound();
                }
            }
            if((keysPressed&0x20)!=0) {
                startExit();
                return;
            }
            if((keysPressed&0x100)!=0) {
                // Bit 0x100 equips the reward. Comparing references tells a weapon image from a
                // car image, and loadWeapon then swaps in the stock stored for the new index.
                if(selectedItem==weaponImages[maxWeaponIndex]) {
                    weaponIndex=maxWeaponIndex;
                    Car.playerCar.type=weaponIndex;
                    loadWeapon();
                    selectedItem=null;
                    System.out.println("weaponID="+weaponIndex);
                }else if(selectedItem==weaponIcons[maxCarIndex]) {
                    carIndex=maxCarIndex;
                    Car.playerCar.carIndex=carIndex;
                    loadWeapon();
                    selectedItem=null;
                }
                saveWeapon();
            }
            break;
        }
    }

    private void finishRound() {
        // Recomputed from scratch on every race frame, so overtaking shows in the HUD straight
        // away.
        position=1;
        // racers[0] is the player car, and the strict test never counts it against itself. Each
        // racer with a larger trackPos pushes the player back one place, so position runs from 1
        // to 10.
        for(int k=0;k<racers.length;k++) {
            if(Car.playerCar.trackPos<racers[k].trackPos) position++;
        }
        // The round ends once the player's trackPos reaches twice 8589934592 (2^33). A trackPos
        // of 2*2^33 gives rank 2, and anything below 2^33 gives 0.
        rank=(int)(Car.playerCar.trackPos/8589934592L);
        if(rank>1) {
            transitionTimer=2000;
            state=6;
            // For example, second place in round index 3 earns 200+30=230 and seventh place earns
            // 20+15=35. A first place with a new best time adds 200.
            int reward=(position<=3)?(100*(4-position)+roundNumber*10):(20+roundNumber*5);
            if(position==1) {
                if(elapsedSeconds<bestTimes[roundNumber]) {
                    bestTimes[roundNumber]=elapsedSeconds;
                    int clockMinutes=elapsedSeconds/60;int clockSeconds=elapsedSeconds%60;
                    bestTimeLabel.setText(StringTable.strings[76]+" "+((clockMinutes<10)?("0"+clockMinutes):(""+clockMinutes))+":"+((clockSeconds<10)?("0"+clockSeconds):(""+clockSeconds)),BitmapFont.FONT_BIG);
                    reward+=200;
                }
                else bestTimeLabel.setText(StringTable.strings[48]+" "+position,BitmapFont.FONT_BIG);
            }else bestTimeLabel.setText(StringTable.strings[48]+" "+position,BitmapFont.FONT_BIG);
            money+=reward;
            scoreLabel.setText(StringTable.strings[64]+" "+reward,BitmapFont.FONT_BIG);
            GameScreen.setMessages(null,StringTable.strings[50]);
            // Runs after money and bestTimes have been updated, so both are included in what is
            // saved.
            GameScreen.saveRecords();
        }
    }

    private void paintShop(Graphics graphics) {
        // While the fade runs, only the closing bars are drawn; the text and the reward appear
        // once transitionTimer reaches 0.
        if(transitionTimer!=0) {
            paintFade(graphics);
            return;
        } else {
            graphics.setColor(0x880101);
            graphics.fillRect(0,0,240,320);
            if(messageLines!=null) {
                int lineY=2;
                graphics.drawImage(headerImage,2,lineY,Graphics.TOP|Graphics.LEFT);
                BitmapFont caption=null;
                for(int index=0;index<messageLines.length;index++) {
                    BitmapFont line=new BitmapFont(messageLines[index],BitmapFont.FONT_MEDIUM);
                    line.draw(graphics,140,lineY,Graphics.TOP|Graphics.HCENTER);
                    // Lines are drawn in the medium font but spaced by the big font's height.
                    lineY+=BitmapFont.heightForStyle(BitmapFont.FONT_BIG);
                    line.clear();
                    caption=null;
                }
                // The divider never sits above y=36, even for short messages.
                int dividerY=lineY>36?lineY:36;
                graphics.setColor(0xffafaf00);
                graphics.fillRect(0,dividerY,240,1);
                if(selectedItem!=null) {
                    // The reward is centred between the divider and the bottom bar.
                    graphics.drawImage(selectedItem,120,dividerY+(320-dividerY-16)/2,Graphics.HCENTER|Graphics.VCENTER);
                    BitmapFont label;
                    if(selectedItem==weaponImages[maxWeaponIndex]) {
                        label=new BitmapFont(StringTable.strings[63],BitmapFont.FONT_MEDIUM);
                        caption=label;
                    } else if(selectedItem==weaponIcons[maxCarIndex]) {
                        label=new BitmapFont(StringTable.strings[62],BitmapFont.FONT_MEDIUM);
                        caption=label;
                    }
                    if(caption!=null) {
                        caption.draw(graphics,120,300,Graphics.BOTTOM|Graphics.HCENTER);
                    }
                }
            }
        }
        paintBar(graphics);
    }

    /**
     * Decides what the reward screen shows after a race. It sets cleared on a win, unlocks the
     * next item on the first win of the newest round, picks a message, and wraps it to 200 pixels.
     */
    private void prepareNextTurn() {
        selectedItem=null;
        messageLines=null;
        String message;
        if(position==1) {
            cleared = true;
            SoundManager.play(4);
            // Only a first win of the newest round unlocks anything; a win that repeats an earlier
            // round just picks one of the stock messages.
            if(roundNumber==maxRound&&maxRound<=8) {
                // Rounds 1, 3, 5 and 7 raise maxWeaponIndex, up to weaponCount-1. Rounds 2, 4 and 6
                // raise maxCarIndex, up to 3. Each unlocked item is shown as selectedItem.
                switch(roundNumber) {
                case 2:
                    if(maxCarIndex<1) maxCarIndex++;
                    selectedItem=weaponIcons[maxCarIndex];
                    break;
                case 3:
                    if(maxWeaponIndex<weaponCount-3) maxWeaponIndex++;
                    selectedItem=weaponImages[maxWeaponIndex];
                    break;
                case 4:
                    if(maxCarIndex<2) maxCarIndex++;
                    selectedItem=weaponIcons[maxCarIndex];
                    break;
                case 5:
                    if(maxWeaponIndex<weaponCount-2) maxWeaponIndex++;
                    selectedItem=weaponImages[maxWeaponIndex];
                    break;
                case 6:
                    if(maxCarIndex<3) maxCarIndex++;
                    selectedItem=weaponIcons[maxCarIndex];
                    break;
                case 7:
                    if(maxWeaponIndex<weaponCount-1) maxWeaponIndex++;
                    selectedItem=weaponImages[maxWeaponIndex];
                    break;
                case 8:
                    // Round index 8 unlocks nothing and sets gaveUp, which closes the restart path
                    // in state 7.
                    gaveUp=true;
                    break;
                case 1:
                    if(maxWeaponIndex<weaponCount-4) maxWeaponIndex++;
                    selectedItem=weaponImages[maxWeaponIndex];
                    break;
                case 0:
                    Car.playerCar.ammo=ammoLevels[weaponIndex];
                    break;
                }
                // maxRound has not been raised yet, so the first win of round 0 picks strings[25].
                // Later unlock rounds pick 25 plus their own index.
                if(roundNumber!=0&&selectedItem!=null) message=StringTable.strings[25+maxRound];
                else if(roundNumber==0&&maxRound==0) message=StringTable.strings[25+maxRound];
                else if(roundNumber==8&&maxRound==8&&gaveUp&&!endingShown) {message=StringTable.strings[25+maxRound];endingShown=true;}
                else message=StringTable.strings[24];
                // Capped at 8, so bestTimes and the 25+maxRound messages stay within their nine
                // entries.
                if(maxRound<8) maxRound++;
            } else {
                // A repeated win shows strings[46] once maxRound is 8, and otherwise one of
                // strings[43] to strings[45] chosen at random.
                if(maxRound==8) message=StringTable.strings[46];
                else message=StringTable.strings[43+Math.abs(Car.random.nextInt()%3)];
            }
        } else {
            SoundManager.play(5);
            // A loss picks by place: second place gives strings[34], tenth gives strings[42].
            message = StringTable.strings[34 + position - 2];
        }
        messageLines = GameScreen.wrapText(message, 200, BitmapFont.FONT_MEDIUM);
    }

    /**
     * The slots are chosen by the current weaponIndex and carIndex, so this must run before either
     * index changes or the stock lands in the new item's slot.
     */
    private static void saveWeapon() {
        ammoLevels[weaponIndex]=Car.playerCar.ammo;
        armourLevels[carIndex]=Car.playerCar.armour;
        nitroLevels[carIndex]=Car.playerCar.nitro;
    }

    private static void loadWeapon() {
        Car.playerCar.ammo=ammoLevels[weaponIndex];
        Car.playerCar.armour=armourLevels[carIndex];
        Car.playerCar.nitro=nitroLevels[carIndex];
    }
    private void paintPause(Graphics graphics) {
        graphics.setColor(0x880101);
        graphics.fillRect(10,80,220,160);
        graphics.setColor(0xffafaf00);
        graphics.drawRect(10,80,220,160);
        if(overlayLabel!=null) overlayLabel.draw(graphics,120,160,Graphics.TOP|Graphics.HCENTER);
        paintBar(graphics);
    }
    private void paintBar(Graphics graphics) {
        // The bar grows from 0 to 16 pixels as the timer falls, 8 pixels at 1000 ms. The messages
        // are drawn only when it is full.
        int barHeight=16-(16*transitionTimer/2000);
        graphics.setColor(0x880101);
        graphics.fillRect(0,320-barHeight,240,barHeight);
        graphics.setColor(0xffafaf00);
        graphics.fillRect(0,320-barHeight,240,1);
        if(transitionTimer==0) {
            GameScreen.drawMessages(graphics);
        }
    }
    public static int subTicks=0;

    /**
     * Bits 0x201 and 0x8002 move the row, bit 0x2008 buys one step of that row's stock and bit
     * 0x804 sells one.
     */
    private void moveCursor(int keys) {
        // A move that wraps returns at once. A move that does not wrap falls through to the buy
        // and sell tests using the new row.
        if((keys&0x201)!=0&&--selectedRow<0) {
            selectedRow=2;
            return;
        }
        if((keys&0x8002)!=0&&++selectedRow>2) {
            selectedRow=0;
            return;
        }
        if((keys&0x2008)!=0) {
            switch(selectedRow) {
            case 0:
                // Buying needs strictly more money than the price, so 40 money against a price of
                // 40 buys nothing. One nitro step is 1000, which is one displayed unit; the last one
                // stops at the cap.
                if(money<=nitroCosts[carIndex]||nitroLevels[carIndex]>=maxNitro[carIndex]) return;
                nitroLevels[carIndex]=Math.min(nitroLevels[carIndex]+1000,maxNitro[carIndex]);money-=nitroCosts[carIndex];break;
            case 1:
                if(money<=ammoCosts[weaponIndex]||ammoLevels[weaponIndex]>=maxAmmo[weaponIndex]) return;
                ammoLevels[weaponIndex]++;money-=ammoCosts[weaponIndex];break;
            case 2:
                // This is the same test as armourLevels >= maxArmour. armourLevels starts at the cap,
                // so this row can only be bought after something has been sold.
                if(money<=armourCosts[carIndex]||armourLevels[carIndex]>maxArmour[carIndex]-1) return;
                armourLevels[carIndex]++;money-=armourCosts[carIndex];break;
            default:
                return;
            }
            return;
        }
        // Selling refunds the full price, so a buy followed by a sell leaves money unchanged.
        // Nitro can be sold only in whole 1000 steps, so 3750 becomes 2750.
        if((keys&0x804)!=0) {
            switch(selectedRow) {
            case 0:
                if(nitroLevels[carIndex]<1000) return;
                nitroLevels[carIndex]-=1000;money+=nitroCosts[carIndex];break;
            case 1:
                if(ammoLevels[weaponIndex]<=0) return;
                ammoLevels[weaponIndex]--;money+=ammoCosts[weaponIndex];break;
            case 2:
                if(armourLevels[carIndex]<=0) return;
                armourLevels[carIndex]--;money+=armourCosts[carIndex];break;
            default:
                return;
            }
        }
    }


    /**
     * Redraws the whole shop each frame from the stored stocks and money. Nothing drawn here keeps
     * state apart from selectedRow.
     */
    private void paintUpgrades(Graphics graphics) {
        graphics.setColor(0x880101);
        graphics.fillRect(0,0,240,320);
        int moneyX=0;
        int rowY=0;
        graphics.drawImage(Landscape.coinImages[2],228,10,Graphics.TOP|Graphics.RIGHT);
        graphics.drawImage(weaponIcons[carIndex],12,10,Graphics.TOP|Graphics.LEFT);
        // The money text is right-aligned 10 pixels left of the coin icon, with room for the
        // icon's width plus 2.
        moneyX=238-(Landscape.coinImages[2].getWidth()+2);
        rowY=10;
        BitmapFont moneyLabel = new BitmapFont();
        moneyLabel.setText(""+money, BitmapFont.FONT_BIG);
        moneyLabel.draw(graphics,moneyX-10,rowY,Graphics.TOP|Graphics.RIGHT);
        rowY+= weaponIcons[carIndex].getHeight()+2;
        graphics.setColor(0xffafaf00);graphics.fillRect(0,rowY,240,1);
        rowY+=42;
        int iconX=32;
        // Row r's value and cost come from the same stock that moveCursor case r buys and sells:
        // nitro, then ammo, then armour.
        Image[] icons=new Image[]{Landscape.repairImages[0],Landscape.healthImages[0], Landscape.nitroImages[0]};

        BitmapFont[] values=new BitmapFont[]{
            new BitmapFont(""+(nitroLevels[carIndex]/1000),BitmapFont.FONT_BIG)
            ,new BitmapFont(""+ammoLevels[weaponIndex],BitmapFont.FONT_BIG),
            new BitmapFont(""+armourLevels[carIndex],BitmapFont.FONT_BIG)};

        BitmapFont[] costs=new BitmapFont[]{
            new BitmapFont(""+nitroCosts[carIndex],BitmapFont.FONT_MEDIUM)
            ,new BitmapFont(""+ammoCosts[weaponIndex],BitmapFont.FONT_MEDIUM)
            ,new BitmapFont(""+armourCosts[carIndex],BitmapFont.FONT_MEDIUM)
            };
        int costX=iconX+Landscape.nitroImages[0].getWidth()+2;

        // Vertical offset that centres text on the row icons
        int textOffset = (icons[0].getHeight()-BitmapFont.heightForStyle(BitmapFont.FONT_BIG)) / 2;
        for(int row=0;row<icons.length;row++) {
            graphics.drawImage(icons[row],iconX,rowY,Graphics.TOP|Graphics.HCENTER);

            costs[row].draw(graphics,costX,rowY+textOffset,Graphics.TOP|Graphics.HCENTER);
            values[row].draw(graphics,192,rowY+textOffset,Graphics.TOP|Graphics.HCENTER);

            // The highlight follows selectedRow, so it matches the row that moveCursor will buy or
            // sell.
            if(row==this.selectedRow)
            {GameScreen.drawBar(graphics,rowY+textOffset,160,224);}

            rowY+=icons[row].getHeight()+30;
        }
        paintBar(graphics);
    }

}
