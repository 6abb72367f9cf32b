/*
 * Runs the game's main menu on one canvas: a loading splash, then a column of image buttons held
 * in a ControlBar, with a side submenu and two toggle pairs, all cut from frames of one resource
 * strip. Blocking work (loading session data, fetching an account, logging in, connecting, sending
 * an invite, the menu animation loop) runs on ActionThread objects that call back into handleTask
 * with a task number. The flags loading, loadFailed, loaded, ready, inviting and exitPrompt
 * together decide what paint draws and how handleKey reacts. A key acts on its release, and only
 * if it was also pressed on this canvas. Many methods depend on the fixed index layout of
 * menuItems.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

public class MenuCanvas extends Canvas implements GameListener,TaskListener, ExitHandler,
  NetworkListener, CommandListener{
  /**
   * Static, so every instance shares the world that the most recent constructor stored.
   */
  private static GLWorld world=null;
  private Image splashImage=null;
  private Image backgroundImage=null;
  private Image loadingImage=null;
  private ControlBar controlBar=null;
  /**
   * Layout with length itemCount+6: indices 0..itemCount-1 are the main column, itemCount and
   * itemCount+1 are the submenu opened from item 0, itemCount+2/+3 are the seek toggle pair and
   * itemCount+4/+5 the sound toggle pair.
   */
  private GameButton[] menuItems=null;
  /**
   * One row per main item; its two images go to setImages for that button.
   */
  private Image[][] iconFrames=null;
  private Image[][] itemIcons=null;
  private boolean menuActive=false;
  private boolean loaded=false,loading=false,loadFailed=false;
  /**
   * Static and set to 6 by initResources; all menuItems index arithmetic derives from it.
   */
  private static int itemCount;
  private boolean ready;
  private int logoX, logoY;
  /**
   * Kept in step by onActiveChanged; each toggle pair maps to the index of its first button, so
   * itemCount+3 and itemCount+5 are never stored.
   */
  private byte selectedIndex;
  private Image frameStrip=null;
  private int frameWidth,frameHeight,tickRate;
  private int contentTop;
  /**
   * Static, so the strip is decoded once and reused by later instances until releaseResources
   * clears it.
   */
  private static Image[] splashFrames=null;
  private Image[][] buttonFrames=null;
  private Image[][] selectedFrames=null;
  /**
   * onEvent appends the MIDlet-Version application property after the trailing label.
   */
  private static final String HELP_TEXT="　红心大战的玩法和“拱猪”类似，只用一副牌玩，比“拱猪”的规则和算分要简单"
    +"些，所以很容易上手，但是玩起来的乐趣丝毫不减！ \n\n说明：星河手机游戏是在线类"
    +"游戏，游戏过程中产生的数据流量费用由移动运营商向用户收取，并不包含在星河无线游"
    +"戏服务费用之内。\n\n星河客服电话：\n000-00000000。\n\n星河客服信箱：\nservice@mail.example。"
    +"\n游戏版本：";
  /**
   * When set by enterMenu, paint shows only the snapshot with two buttons, and handleKey reacts
   * only to -22 and -21.
   */
  public boolean exitPrompt;
  private StringBuffer scratchBuffer=new StringBuffer();
  private boolean animating=false;
  private Thread animationThread;
  private byte animFrame;
  /**
   * Digits for the invite; handleKey starts sending only when it holds exactly 11 characters.
   */
  private StringBuffer phoneInput=new StringBuffer();
  private int inputY;
  private TextBox phoneBox=null;
  private boolean inviting;
  private Command okCommand=null,backCommand=null,exitCommand=null;
  private int startMode;
  /**
   * Set on press and cleared when handled, so a release without a matching press on this canvas is
   * ignored.
   */
  private int pressedKey;
  /**
   * Decoded once from session snapshotData by enterMenu and drawn behind the exit prompt.
   */
  private Image snapshotImage=null;
  
  /**
   * Mode 0 builds nothing. Any other mode runs initResources, and mode 2 also activates the menu
   * there.
   */
  public MenuCanvas(GLWorld gameWorld,int mode) {
    world=gameWorld;
    Config.setup(this,true);
    
    if (mode==0) { //no resources are loaded in this mode
      animating=false;
      return;
    }
    
    startMode=1;
    selectedIndex=0;
    initResources(mode);
  }
  
  /**
   * Shows the first-run progress text only when no stored session data exists and another screen
   * is current. Task 1 then loads data and chains into task 3 through enterGame.
   */
  public void startLoading() {
    if (!GameSession.hasData() && world.display.getCurrent()!=this)
      GameUi.showProgress("第一次进入游戏，正在初始化…");
    loading=true;
    
    ActionThread loadThread=new ActionThread(this,1,null);
    loadThread.start();
  }

  public void enterGame() {
    GameUi.progressBox.hide();
    
    ActionThread enterThread=new ActionThread(this,3,null);
    enterThread.start();
  }
  
  /**
   * Called on an ActionThread with the task number it was created with, so every case runs off the
   * UI event thread.
   */
  public void handleTask(int type, Object object) {
    Packet inquire;
    switch (type) {
      case 1: //load session data, then enter
        GameUi.session=new GameSession();
        GameUi.session.load();
        boolean wait=true;
        
        // Spins until the session reports its load finished, then hands over to enterGame, which
        // starts task 3 on a further thread.
        while (wait) {
          if (GameSession.loadFinished) {
            enterGame();
            wait=false;
          }
        }
        break;
      case 3: //wait for the splash, then build the menu
        // Rechecks loaded every 100 ms. After eleven waits without it, the twelfth pass marks the
        // load failed and sets loaded so the loop ends. The flags are then reset and ready set, so
        // paint shows the splash either way.
        int tries=0;
        loading=true;
        
        world.display.setCurrent(this);
        synchronized(this) {
          while (!loaded) {
            if (tries++>10) {
              loading=false;
              loadFailed=true;
              loaded=true;
              this.repaint();
            }
            try {
              this.wait(100L);
            } catch (InterruptedException ex) {}
          }
        }

        initResources(1);
        loading=false;
        loadFailed=false;
        ready=true;
        repaint();
        
        GameUi.progressBox.hide();
        GameUi.beep(0);
        break;
      case 5:
        GameUi.showProgress("正在获取游戏帐号…");
        if (world.client==null)
          world.createClient();
        // If the connection cannot be made, exitToMenu goes straight to the hall; otherwise the
        // request is sent with -1 as its second argument.
        inquire=new Packet(132);
        if (!world.client.connect(inquire,true))
        	exitToMenu();
        else
          world.client.send(inquire,-1);
        break;
      case 7:
        GameUi.showProgress("正在连接服务器…");
        // Without a contest, a notice raised with event type 1 stops here; onDialogResult then
        // shows a wait screen for that event.
        if (GameUi.session.getContest()==null) {
          AlertBox notice=new AlertBox();
          notice.showNotice("警告",
                   "您尚未参加任何比赛，请先到‘比赛列表’中选择想要参加的比赛。",
              this,1);
          GameUi.progressBox.hide();
          return;
        }
      
        GameUi.showProgress("正在登录比赛...");
        world.login(false,true);
        break;
      case 8:
        GameUi.showProgress("正在连接服务器…");
        Connector connector=new Connector(world);
        connector.connect();
        break;
      case 9:
        GameUi.showProgress("正在发送邀请好友信息…");
        // A failed send raises an alert with event type 2, whose OK returns to this canvas.
        if (!sendInvite()) {
          AlertBox alert=new AlertBox();
          alert.show("发送失败", "邀请发送失败",this,2,"返回",1);
        }
        break;
      case 11: //menu animation loop
        // animFrame cycles 0..5 at 200 ms per step. The loop ends once animating is cleared by
        // hideNotify, quit, enterMenu or releaseResources, or once startAnimation started a newer
        // thread.
        while (animating && Thread.currentThread()==animationThread) {
          animFrame++;
          if (animFrame > 5)
            animFrame=0;
          // Unless the layout is swapped, only the top strip of the screen is redrawn on each
          // frame.
          if (!GameUi.session.menuSwapped)
            repaint(0,0,128,contentTop+Config.titleHeight);
          else
            repaint();
        
          serviceRepaints();
          try {
            Thread.sleep(200);
          } catch (InterruptedException ex1) {
          }
        }
        
        break;
      case 999:
        Connector conn=new Connector(world);
        conn.connect();
        break;
    }
  }
  
  /**
   * Checks run in priority order: exit prompt, loading screen, splash, blank when only ready,
   * invite form, then the menu. Each earlier state hides all later ones.
   */
  public void paint(Graphics g) {
    if (exitPrompt) {
      if (snapshotImage!=null) {
        g.drawImage(snapshotImage,0,0,Graphics.LEFT|Graphics.TOP);
        // Buttons use a third of the width at the bottom edge: 127/3 gives 42, so "enter" sits at
        // x 2 and "exit" at x 84.
        GameUi.drawButton(g,"进入",2,150-Config.fontHeight-1,
          127/3,Config.fontHeight);
        GameUi.drawButton(g,"退出",127/3*2,150-Config.fontHeight-1,
          127/3,Config.fontHeight);
      }
      return;
    }
    
    g.setColor(0xffffff);
    g.fillRect(0,0,128,150);
    if (loading || loadFailed) {
      g.drawImage(loadingImage,(128-loadingImage.getWidth())/2,
        (150-loadingImage.getHeight())/2,Graphics.LEFT|Graphics.TOP);
      return;
    }
    
    // loaded and ready together mean task 3 finished and the user has not yet entered; any key
    // then leads to enterOrLogin.
    if (loaded && ready) {
      g.drawImage(splashImage,0,0,Graphics.LEFT|Graphics.TOP);
      g.drawImage(backgroundImage,logoX,logoY,Graphics.LEFT|Graphics.TOP);
      return;
    }
    
    if (ready)
      return;
    
    GameUi.progressBox.draw(g,0,0,128,150);
    
    // The invite form is drawn over the progress box and replaces the menu entirely.
    if (inviting) {
      GameUi.drawBackground(g);
      GameUi.drawTitle(g,"邀请好友");
      g.setColor(0x000000);
      g.drawString("好友的手机号码：",2,35,Graphics.LEFT|Graphics.TOP);
      GameUi.drawField(g,"",(phoneInput.length()<1)? ""
        :phoneInput.toString(),2,inputY);
      GameUi.drawFrame(g,2,inputY-1,124,Config.fontHeight-1);
      GameUi.drawButton(g,"邀请",2,150-Config.fontHeight-1,127/3,Config.fontHeight);
      GameUi.drawButton(g,"返回",127/3*2,150-Config.fontHeight-1,127/3,Config.fontHeight);
      return;
    }
    
    if (world.firstRun)
      return;
    
      controlBar.paint(g);
      
      // On frames 4 and 5 of the six-frame cycle, with the swapped layout, an overlay frame is
      // drawn at item 1's x and item 0's y. When the submenu is open, the clip stops at the
      // submenu's x so the overlay does not cover it.
      if (GameUi.session.menuSwapped && animFrame>=4) {
        if (((Widget)menuItems[itemCount]).enabled)
          g.setClip(0,0,menuItems[itemCount].getX(),150);

        g.drawImage(splashFrames[10],menuItems[1].getX(),
          menuItems[0].getY(),Graphics.LEFT|Graphics.TOP);
          
        if (((Widget)menuItems[itemCount]).enabled)
          g.setClip(0,0,128,150);
      }
      
      g.setColor(0);
      // The first third of frameStrip is always drawn at the bottom left. The second third appears
      // at the bottom right only while the selection is in the submenu or the toggles.
      GameUi.drawClip(1,150-frameHeight-1,frameWidth,
        frameHeight,frameStrip,0,0,g,true);
      if (selectedIndex<itemCount)
        return;
      
      GameUi.drawClip(128-frameWidth-1,150-frameHeight-1,
        frameWidth,frameHeight,frameStrip,frameWidth,0,g,true);
    }

  /**
   * Only a key pressed on this canvas acts: the release of the key that closed another screen
   * does not.
   */
  public void keyReleased(int keyCode) {
    if (keyCode==pressedKey) {
      pressedKey=0;
      handleKey(keyCode);
    }
  }
  
	public void keyPressed(int keyCode) {
    pressedKey=keyCode;
  }
	
	/**
	 * Repeats bypass handleKey and its custom focus moves, going straight to the control bar.
	 */
	public void keyRepeated(int keyCode) { 
	  if (exitPrompt)
	    return;

    if (!menuActive)
      return;

    controlBar.onKey(keyCode);
  }
	
	public void pointerPressed(int intX,int intY) {
	}
  
  /**
   * In the loading, failed or splash states no animation is started. Otherwise each call starts a
   * fresh animation thread, which retires any older one.
   */
  public void showNotify() {
    if (ready || loading || loadFailed) {
      GameUi.progressBox.hide();
      repaint();
      serviceRepaints();
      return;
    }
    
    startAnimation();
    
    GameUi.progressBox.hide();
    repaint();
    serviceRepaints();
  }
  
  /**
   * Button 1 is tested before button 0, matching the order the buttons swap places in. With
   * itemCount 6, index 5 is the quit item.
   */
  public void onActiveChanged(Object item,boolean active) {
    if (!active)
      return;
    
    if (item instanceof GameButton) {
      GameButton button=(GameButton)item;
      if (button==menuItems[1])
        selectedIndex=1;
      else if (button==menuItems[0])
        selectedIndex=0;
      else if (button==menuItems[2])
        selectedIndex=2;
      else if (button==menuItems[3])
        selectedIndex=3;
      else if (button==menuItems[4])
        selectedIndex=4;
      else if (button==menuItems[itemCount-1])
        selectedIndex=(byte)(itemCount-1);
      else if (button==menuItems[itemCount])
        selectedIndex=(byte)itemCount;
      else if (button==menuItems[itemCount+1])
        selectedIndex=(byte)(itemCount+1);
      else if (button==menuItems[itemCount+2]
      || button==menuItems[itemCount+3])
        selectedIndex=(byte)(itemCount+2);
      else if (button==menuItems[itemCount+4]
      || button==menuItems[itemCount+5])
        selectedIndex=(byte)(itemCount+4);
    }
  }
  
  /**
   * Key 1002 is ignored. The action for the button runs first, and then LEFT or RIGHT may also
   * close the submenu or toggles.
   */
  public void onEvent(Object item,int key) {
    if (1002==key)
      return;
      
    if (item instanceof GameButton) {
      Widget widget=(GameButton)item;
      
      // A missing or empty account is fetched through task 5 before entering. With an account, the
      // hall is entered at once.
      if (widget==menuItems[1]) {
        clearSelection();
        if (GameUi.session.getAccount()==null
        || GameUi.session.getAccount().length()<1) {
          GameUi.showProgress("正在获取游戏帐号…");
        
          ActionThread loginThread=new ActionThread(this,5,null);
          loginThread.start();
        } else
          world.enterHall();
      } else if (widget==menuItems[0]) {
        // Closes the submenu when both of the last two buttons are enabled; otherwise it opens it.
        boolean selected=((Widget)menuItems[menuItems.length-1]).enabled
          && ((Widget)menuItems[menuItems.length-2]).enabled;
        setItemsVisible(!selected);
      } else if (widget==menuItems[2]) {
        showInviteForm();
        clearSelection();
      } else if (widget==menuItems[3]) {
        setTailVisible(true);
        widget.repaint();
      } else if (widget==menuItems[4]) {
        StringBuffer text=new StringBuffer();
        text.append(HELP_TEXT).append(world.getAppProperty("MIDlet-Version")).append(" ");
        AlertBox alert=new AlertBox();
        alert.show("帮助",
          text.toString(),this,3,"返回",1);
        clearSelection();
      } else if (widget==menuItems[itemCount-1]) { //quit
        // The animation flag is cleared first so the animation loop stops with the app.
        animating=false;
        world.quit();
      } else if (widget==menuItems[itemCount]) {
        ActionThread loginThread=new ActionThread(this,7,null);
        loginThread.start();
      } else if (widget==menuItems[itemCount+1]) {
        ActionThread connectThread=new ActionThread(this,8,null);
        connectThread.start();
      } else if (widget==menuItems[itemCount+2]
      || widget==menuItems[itemCount+3]) {
        // setTailVisible re-enables only the button of the pair matching the new flag, and the
        // selection then moves to it. With itemCount 6 and seek on, button 9 is disabled and
        // button 8 is selected.
        GameSession.seekEnabled=!GameSession.seekEnabled;
        setTailVisible(true);
        controlBar.setSelectedIndex(menuItems.length
          -(GameSession.seekEnabled? 4:3));
        widget.repaint();
      } else if (widget==menuItems[itemCount+4]
      || widget==menuItems[itemCount+5]) {
        // Same scheme as the seek pair: sound on keeps button itemCount+4 (index 10 of 12) enabled
        // and selected.
        GameSession.soundEffects=!GameSession.soundEffects;
        setTailVisible(true);
          controlBar.setSelectedIndex(menuItems.length
            -(GameSession.soundEffects? 2:1));
          widget.repaint();
      }
    }
    
    // After an action, LEFT or RIGHT inside the submenu closes it and resets the selection to 0.
    // Inside the toggles it moves focus back to item 3 and closes them.
    if (Widget.KEY_LEFT==key
    || Widget.KEY_RIGHT==key) {
      if (controlBar.getSelectedIndex()==itemCount
      || controlBar.getSelectedIndex()==itemCount+1) {
        controlBar.setSelectedIndex(0);
        setItemsVisible(false);
        return;
      }
        
      if (controlBar.getSelectedIndex()>itemCount+1
      && controlBar.getSelectedIndex()<menuItems.length) {
        if (menuItems[3].isSelectable())
          controlBar.focusChild(menuItems[3]);
        
        setTailVisible(false);
      }
    }
  }
  
  /**
   * Enables or disables every button. When activating, it also fixes the vertical order of items 0
   * and 1, then focuses the top one and closes the submenu and toggles.
   */
  public void setMenuActive(boolean active) {
    menuActive=active;
    int i=0;
    for (;i<menuItems.length;i++) {
      menuItems[i].setEnabled(active);
    }
    
    if (active)
      controlBar.selectFirst();

    if (active) {
      //keep the first two items in the order the session layout expects
      if (!GameUi.session.menuSwapped) {
        int thirdY=menuItems[0].getY();
        if (thirdY<menuItems[1].getY()) {
          menuItems[0].setPosition(menuItems[0].getX(),menuItems[1].getY());
          menuItems[1].setPosition(menuItems[1].getX(),thirdY);
          // The submenu opens beside item 0, so after the swap it is moved to item 0's new y, with
          // its second button one button-height lower.
          menuItems[itemCount].setPosition(menuItems[itemCount].getX(),menuItems[0].getY());
          menuItems[itemCount+1].setPosition(menuItems[itemCount+1].getX(),
            menuItems[0].getY()+menuItems[itemCount].getHeight());
        }
      } else {
        int thirdY=menuItems[0].getY();
        if (thirdY>menuItems[1].getY()) {
          menuItems[0].setPosition(menuItems[0].getX(),menuItems[1].getY());
          menuItems[1].setPosition(menuItems[1].getX(),thirdY);
          menuItems[itemCount].setPosition(menuItems[itemCount].getX(),menuItems[0].getY());
          menuItems[itemCount+1].setPosition(menuItems[itemCount+1].getX(),
            menuItems[0].getY()+menuItems[itemCount].getHeight());
        }
      }
    }

    // Focuses whichever of items 0 and 1 the layout puts on top.
    controlBar.focusChild(menuItems[(GameUi.session.menuSwapped)? 0:1]);
    setItemsVisible(false);
    setTailVisible(false);
    repaint();
  }
  
  /**
   * Showing the submenu selects its first button, closes the toggles and hides the main column.
   * setTailVisible(true) calls back here with false, and only the true branches cross-call, so the
   * two methods never recurse endlessly.
   */
  private void setItemsVisible(boolean visible) {
    menuItems[menuItems.length-6].setEnabled(visible);
    menuItems[menuItems.length-5].setEnabled(visible);
    if (visible) {
      controlBar.setSelectedIndex(menuItems.length-6);
      setTailVisible(false);
    }
    
    repaint();
    
    // Only indices below length-6, the main column, change visibility.
    for (int i=0;i<menuItems.length-6;i++)
      menuItems[i].setVisible(!visible);
  }
  
  /**
   * Enables all four toggle buttons, then disables one of each pair so the visible one shows the
   * current flag. It also closes the submenu.
   */
  private void setTailVisible(boolean visible) {
    for (int i=menuItems.length-4;i<menuItems.length;i++)
      menuItems[i].setEnabled(visible);
    
    if (visible) {
      ((Widget)menuItems[menuItems.length-(GameSession.seekEnabled? 3:4)]).enabled=false;
      controlBar.setSelectedIndex(menuItems.length-(GameSession.seekEnabled? 4:3));
      ((Widget)menuItems[menuItems.length-
        (GameSession.soundEffects? 1:2)]).enabled=false;
      setItemsVisible(false);
    }

    repaint();
  }
  
  /**
   * Under event 5, OK shuts down and yes frees memory before going on to login.
   */
  public void onDialogResult(int result,int eventType) {
    switch (eventType) {
      case 1:
        GameUi.showWait("正在连接服务器…",this);
        break;
      // Event types 2 and 3 come from the invite alerts and the help box; OK returns the display
      // to this canvas.
      case 2:
        GameUi.progressBox.hide();
        if (result==AlertBox.RESULT_OK)
          world.display.setCurrent(this);
        break;
      case 3:
        if (result==AlertBox.RESULT_OK)
          world.display.setCurrent(this);
        break;
      case 5:
        if (result==AlertBox.RESULT_OK) {
          world.destroyApp(false);
          world.notifyDestroyed();
        } else if (result==AlertBox.RESULT_YES) {
          System.gc();
          Thread.yield();
          enterOrLogin();
        }
        break;
    }
  }
  
  /**
   * Disables the submenu and toggles (every index from itemCount on) but leaves the main column as
   * it is.
   */
  private void clearSelection() {
    for (int i=itemCount;i<menuItems.length;i++)
      ((Widget)menuItems[i]).enabled=false;
  }

  /**
   * Expects initResources to have built all the arrays, since the loops read their lengths.
   * Clearing the static splashFrames forces the next initResources to reload the strip, and
   * clearing animating ends the animation thread.
   */
  public void releaseResources() {
    animating=false;
    loadingImage=null;
    for (int i=0;i<iconFrames.length;i++)
      iconFrames[i]=null;
      
    iconFrames=null;
    for (int i=0;i<itemIcons.length;i++)
      itemIcons[i]=null;
      
    itemIcons=null;
    for (int i=0;i<buttonFrames.length;i++)
      buttonFrames[i]=null;
      
    buttonFrames=null;
    for (int i=0;i<selectedFrames.length;i++)
      selectedFrames[i]=null;
      
    selectedFrames=null;
    backgroundImage=null;
    for (int i=0;i<splashFrames.length;i++)
      splashFrames[i]=null;
      
    splashFrames=null;
    splashImage=null;
    if (menuItems!=null && controlBar!=null) {
      for (int i=0;i<menuItems.length;i++) {
        controlBar.removeChild(menuItems[i]);
        menuItems[i]=null;
      }
    }
    phoneBox=null;
    okCommand=null;
    backCommand=null;
    exitCommand=null;
    controlBar=null;
    scratchBuffer=null;
    phoneInput=null;
  }
  
  /**
   * Below 80000 bytes of free heap the app shuts down instead of showing the prompt.
   */
  public void enterMenu() {
    long freeMemory=Runtime.getRuntime().freeMemory();
    if (freeMemory<80000L) {
      world.destroyApp(false);
      world.notifyDestroyed();
      
      return;
    }
    
    // Only snapshot data longer than 20 bytes is decoded, and only once per instance.
    if (GameUi.session.snapshotData!=null
    && GameUi.session.snapshotData.length>20
    && snapshotImage==null)
      snapshotImage=Image.createImage(GameUi.session.snapshotData,
        0,GameUi.session.snapshotData.length);
    loading=false;
    loadFailed=false;
    loaded=false;
    ready=false;
    // All other state flags are cleared, so paint and handleKey deal only with the exit prompt.
    exitPrompt=true;
    animating=false;
    world.display.setCurrent(this);
    repaint();
    serviceRepaints();
  }
  
  private void exitToMenu() {
    GameUi.progressBox.hide();
    world.enterHall();
  }
  
  public void onServerError(int eventType, String text) {
  }

  public void onTimerTick(long timerTag) {
  }

  /**
   * Only the invite reply is acted on, and false is returned for every packet type.
   */
  public boolean onPacket(int type, Packet packet) {
    switch (type) {
      case -2097151940: //reply to the invite request
        onInviteResult(packet);
        break;
      default:
        break;
    }
    
    return false;
  }
  
  public void onDisconnect() {
  }
  
  public void onConnectionLost(int type, long time) {
  }
  
  /**
   * Replacing animationThread makes any running loop fail its thread check and exit after its
   * current sleep.
   */
  private void startAnimation() {
    animating=true;
    animationThread=new ActionThread(this,11,null);
    animationThread.start();
  }
  
  public void hideNotify() {
    animating=false;
  }
  
  private void showInviteForm() {
    inviting=true;
    if (okCommand==null)
      okCommand=new Command("确定",Command.OK,2);
    
    if (backCommand==null)
      backCommand=new Command("返回",Command.CANCEL,1);
      
    // Places the number field one font line below the label drawn at y 35.
    inputY=35+Config.fontHeight;
    repaint();
    serviceRepaints();
  }
  
  /**
   * Closing the phone box always empties phoneInput. Only OK refills it, and either command
   * returns to this canvas.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (displayable==phoneBox) {
      if (phoneInput.length()>0)
        phoneInput.delete(0,phoneInput.length());
      
      if (command==okCommand) {
        long longVal=0;
        try {
          // Parsing as a long drops leading zeros, and unparsable text leaves 0, so phoneInput
          // becomes "0", which fails the 11-character check in handleKey.
          longVal=Long.parseLong(phoneBox.getString().trim());
        } catch (Exception ex) {
        }
        phoneInput.append(String.valueOf(longVal));
      }
      
      GameUi.app.display.setCurrent(this);
    }
    
    if (command==exitCommand)
      world.display.setCurrent(this);
  }

  /**
   * Builds a 48-byte request with fixed header values at offsets 0 to 24 and the number's bytes
   * from offset 26; 11 digits fill offsets 26 to 36. Returns false when the channel will not open
   * or the send fails.
   */
  private boolean sendInvite() {
    Packet packet=new Packet(48);
    packet.write(0,50331708);
    packet.write(4,40);
    packet.write(8,2030032);
    packet.write(12,682);
    packet.write(16,(short)1201);
    packet.write(18,(short)2);
    packet.write(20,20007);
    packet.write(24,(short)0);
    packet.putBytes(26,phoneInput.toString().getBytes(),
      phoneInput.toString().getBytes().length);
    
    // Registering this canvas as handler routes the reply to onPacket and then onInviteResult.
    if (GameUi.openChannel()) {
      GameUi.channel.setHandler(this);
      if (!GameUi.channel.send(packet,-1)) {
        return false;
      }
    } else
      return false;
    
    return true;
  }

  /**
   * An int of 1 at offset 8 means the server refused. Otherwise the target number is read from
   * offsets 12 to 31, and the text at offset 32 is sent to it through Config.sendMessage.
   */
  private void onInviteResult(Packet packet) {
    AlertBox alert=new AlertBox();
    if (packet.readInt(8)==1) {
      alert.show("提示","邀请失败，请检查被输入的邀请好友号码。",this,
        2,"返回",1);
        return;
    }

    //digits are stored as ASCII characters
    String number="";
    for (int i=12;i<32;i++) {
      if (packet.readByte(i)<=0)
        break;

      // Reading stops at the first byte that is zero or negative; bytes 0x31 0x33 give "13".
      number=number+String.valueOf(packet.readByte(i)-0x30);
    }
    
    boolean result=Config.sendMessage(packet.readString(32,140),number);
    if (result)
      alert.show("发送成功","邀请发送成功。",this,2,
        "返回",1);
    else
      alert.show("发送失败","邀请发送失败。",this,2,"返回",1);
    
    GameUi.progressBox.hide();
  }
  
  /**
   * On the first run it loads only the splash images and clears firstRun, so the next call builds
   * the menu. Otherwise it cuts the shared strip into frames and lays out all itemCount+6 buttons.
   */
  private void initResources(int mode) {
    if (world.firstRun) {
      loadingImage=GameUi.loadImage(getClass().
        getResourceAsStream("/splashres.png"),2);
      backgroundImage=GameUi.loadImage(getClass().
        getResourceAsStream("/splashres.png"),0);
      try {
        splashImage=Image.createImage("/splash.png");
      } catch (Exception ex) {
      }
      // Subtraction binds tighter than the shift, so this is (128 - width) / 2; a width of 100
      // gives 14.
      logoX=128-backgroundImage.getWidth()>>1;
      logoY=150-backgroundImage.getHeight()-10;
      world.firstRun=false;
      
      return;
    }
      
    Image image=null;
    int width=0;
    int height=0;
    int maxWidth=0;
    int maxHeight=0;
    try {
      itemCount=6;
      if (splashFrames==null)
        splashFrames=GameUi.loadImages(getClass().
          getResourceAsStream("/splashres.png"));
      
      // Shared dialog and UI images are taken from the strip only when not already set, so earlier
      // instances keep theirs.
      if (AlertBox.topImage==null)
        AlertBox.topImage=splashFrames[3];
      
      if (AlertBox.bottomImage==null)
        AlertBox.bottomImage=splashFrames[4];

      if (GameUi.titleImage==null)
        GameUi.titleImage=splashFrames[13];

      if (GameUi.cursorImage==null)
        GameUi.cursorImage=splashFrames[12];

      if (GameUi.markImage==null)
        GameUi.markImage=splashFrames[11];

      if (GameUi.borderImage==null)
        GameUi.borderImage=splashFrames[14];

      image=splashFrames[6];
      // The strip frame holds one column per main item; a width of 240 gives 40-pixel buttons.
      maxWidth=image.getWidth()/itemCount;
      maxHeight=image.getHeight();
      iconFrames=GameUi.splitFrames(image,maxWidth,maxHeight,itemCount,2,splashFrames[5]);
      
      image=splashFrames[1];
      // All three 2x2 sheets are cut with the cell size of frame 1, so frames 8 and 9 must share
      // its layout.
      width=image.getWidth()/2;
      height=image.getHeight()/2;
      itemIcons=GameUi.splitImage(image,width,height,2,2);
      
      buttonFrames=GameUi.splitImage(splashFrames[8],width,height,2,2);
      
      selectedFrames=GameUi.splitImage(splashFrames[9],width,height,2,2);
      
      frameStrip=splashFrames[7];
      // Split into thirds; paint uses only the first two.
      frameWidth=frameStrip.getWidth()/3;
      frameHeight=frameStrip.getHeight();
    } catch (Exception ioException) {
      return;
    }
    
    controlBar=new ControlBar(this);
    controlBar.swapFlags(131072);
    
    Rect contentRect=new Rect(0,0);
    contentRect.x=(128-maxWidth)/2;
    // Centres the main column. With 40x20 buttons, x is 44 and y is (150-120)/2 = 15, so items sit
    // at y 15, 35 and on to 115.
    contentRect.y=(150-maxHeight*itemCount)/2;
    contentRect.width=maxWidth;
    contentRect.height=maxHeight;
    menuItems=new GameButton[itemCount+2+4];
    //the first two main items use each other's frames
    for (int i=0;i<itemCount;i++) {
      menuItems[i]=new GameButton(contentRect);
      menuItems[i].setImages(iconFrames[(i<2)? 1-i:i][0],
        iconFrames[(i<2)? 1-i:i][1],null,null);
      menuItems[i].setEnabled(false);
      controlBar.addChild(menuItems[i]);
      if (i==2)
        contentRect.y=contentRect.y+maxHeight;
      else
        contentRect.y=contentRect.y+maxHeight;
    }
    
    // The submenu column overlaps the main one by 3 pixels and is pulled left to fit the 128-pixel
    // width; with x 44 it starts at 81.
    contentRect.x=contentRect.x+maxWidth-3;
    if (contentRect.x+maxWidth>128)
      contentRect.x=128-maxWidth;
    
    contentRect.y=menuItems[0].getY();
    // length-4 equals itemCount+2, so this builds only the two submenu buttons, from item 0's row
    // down.
    for (int i=itemCount;i<menuItems.length-4;i++) {
      menuItems[i]=new GameButton(contentRect);
      menuItems[i].setImages(itemIcons[i-itemCount][0],
        itemIcons[i-itemCount][1],null,null);
      menuItems[i].setEnabled(false);
      controlBar.addChild(menuItems[i]);
      contentRect.y+=maxHeight;
    }
    
    // Both buttons of a pair share one position, so only the enabled one shows. The sound pair
    // sits one row below the seek pair, level with item 3.
    contentRect.y=menuItems[3].getY();
    for (int i=itemCount+2;i<menuItems.length;i++) {
      if (i==itemCount+4)
        contentRect.y+=maxHeight;

      menuItems[i]=new GameButton(contentRect);
      if (i<itemCount+4)
        menuItems[i].setImages(buttonFrames[i-itemCount-2][0],
          buttonFrames[i-itemCount-2][1],null,null);
      else
        menuItems[i].setImages(selectedFrames[i-itemCount-4][0],
          selectedFrames[i-itemCount-4][1],null,null);

      menuItems[i].setEnabled(false);
      controlBar.addChild(menuItems[i]);
    }
    
    controlBar.setCommand(getKeyCode(Canvas.FIRE));
    controlBar.setListener(this);
    controlBar.selectFirst();
    
    tickRate=10;
    switch (1201) {
      case 11:
      case 43:
      case 44:
        tickRate=30;
        break;
    }
    
    if (mode==2)
      setMenuActive(true);
  }
  
  /**
   * The exit prompt takes only -22 to quit, or -21 to open the session's link and then quit.
   */
  private void handleKey(int keyCode) {
    if (exitPrompt) {
      if (keyCode==-22) {
        world.destroyApp(false);
        world.notifyDestroyed();
      } else if (keyCode==-21) {
        Config.openUrl(GameUi.app,
          GameUi.toText(GameUi.session.linkData,0,GameUi.session.linkData.length));
        
        world.destroyApp(false);
        world.notifyDestroyed();
      }
      
      return;
    }
    
    // The beep is skipped only for a select key (5, -21 or -20) on index 5, the quit item when
    // itemCount is 6.
    if (keyCode!=Canvas.KEY_NUM5 && keyCode!=-21 && keyCode!=-20
    || selectedIndex!=5)
      GameUi.beep(1);
      
    if (loaded && ready) {
      enterOrLogin();
      return;
    }
    
    if (ready)
      return;
    
    // -22 closes the form, -21 sends only with 11 digits, and -20 or 5 opens a phone-number
    // TextBox whose preset text is also copied into phoneInput.
    if (inviting) {
      switch (keyCode) {
        case -22:
          inviting=false;
          break;
        case -21:
          if (phoneInput.length()==11) {
            ActionThread inviteThread=new ActionThread(this,9,null);
            inviteThread.start();
          } else
            GameUi.showMessage("提示","请您检查输入的手机号码。");
          break;
        case -20:
        case Canvas.KEY_NUM5:
          phoneBox=null;
          if (phoneBox==null) {
            phoneBox=new TextBox("","",20,TextField.PHONENUMBER);
            phoneBox.addCommand(okCommand);
            phoneBox.addCommand(backCommand);
            phoneBox.setCommandListener(this);
          }
          
          if (phoneInput.length()>0)
            phoneInput.delete(0,phoneInput.length());
          
          phoneBox.setString("13");
          phoneInput.append(phoneBox.getString());
          GameUi.app.display.setCurrent(phoneBox);
          break;
      }

      repaint();
      serviceRepaints();
      return;
    } 
    
    if (loadFailed || loading)
      return;
    
    // -21 fires the selected button. In the submenu or toggles, -22 steps left and refocuses item
    // 0 (from the submenu) or item 3 (from the toggles).
    if (selectedIndex<=itemCount-1) {
      if (keyCode==-21)
        onEvent(menuItems[selectedIndex],0);
    } else if (selectedIndex>itemCount-1) {
      if (keyCode==-21)
        onEvent(menuItems[selectedIndex],0);
      else if (keyCode==-22) {
        byte oriIdx=selectedIndex;
        controlBar.handleKey(Widget.KEY_LEFT);
        if (oriIdx<itemCount+2) {
          if (menuItems[0].isSelectable())
            controlBar.focusChild(menuItems[0]);
        } else if (menuItems[3].isSelectable())
          controlBar.focusChild(menuItems[3]);
      }
    }
    
    // Unswapped, item 1 is drawn above item 0, so focus moves follow screen order. KEY_NUM2 and -1
    // go up and KEY_NUM8 and -6 go down, wrapping between item 1 and the last main item, and
    // skipping disabled items 0 and 2.
    if (!GameUi.session.menuSwapped) {
      if (keyCode==Canvas.KEY_NUM2 || keyCode==-1
      || keyCode==Canvas.KEY_NUM8 || keyCode==-6) {
        if (menuItems[0].isFocused()) {
          controlBar.focusChild(menuItems[(keyCode==Canvas.KEY_NUM2
            || keyCode==-1)? 1:
            (((Widget)menuItems[2]).enabled? 2:3)]);
          return;
        }
        if (menuItems[1].isFocused()) {
          controlBar.focusChild(menuItems[(keyCode==Canvas.KEY_NUM2
            || keyCode==-1)? itemCount-1:
            (((Widget)menuItems[0]).enabled? 0:
            (((Widget)menuItems[2]).enabled? 2:3))]);
          return;
        }
        if (menuItems[itemCount-1].isFocused() && (keyCode==Canvas.KEY_NUM8
          ||  keyCode==-6)) {
          controlBar.focusChild(menuItems[1]);
          return;
        }
        if (menuItems[2].isFocused() && (keyCode==Canvas.KEY_NUM2||
          keyCode==-1)) {
          controlBar.focusChild(menuItems[(((Widget)menuItems[0])
            .enabled)? 0:1]);
          return;
        }
      } else
        if (loadFailed || loading)
          return;
      
      // Moves between the two submenu buttons and between the toggle pairs, landing on whichever
      // button of the target pair is enabled.
      if (keyCode==-1) {
        if (menuItems[itemCount].isFocused()) {
          controlBar.focusChild(menuItems[itemCount+1]);
          return;
        }
        if (menuItems[itemCount+2].isFocused()
        || menuItems[itemCount+3].isFocused()) {
          if (((Widget)menuItems[itemCount+4]).enabled) {
            controlBar.focusChild(menuItems[itemCount+4]);
            return;
          }
          
          if (((Widget)menuItems[itemCount+5]).enabled) {
            controlBar.focusChild(menuItems[itemCount+5]);
            return;
          }
        }
      }
      
      if (keyCode==-6) {
        if (menuItems[itemCount+1].isFocused()) {
          controlBar.focusChild(menuItems[itemCount]);
          return;
        }
        if (menuItems[itemCount+4].isFocused()
        || menuItems[itemCount+5].isFocused()) {
          if (((Widget)menuItems[itemCount+2]).enabled) {
            controlBar.focusChild(menuItems[itemCount+2]);
            return;
          }
          
          if (((Widget)menuItems[itemCount+3]).enabled) {
            controlBar.focusChild(menuItems[itemCount+3]);
            return;
          }
        }
      }
        
      // Any key not handled above goes to the control bar's own navigation.
      controlBar.handleKey(keyCode);
      return;
    }
    
    // With the swapped layout the column order matches the indices, so only the submenu and toggle
    // moves need special handling.
    if (loadFailed || loading)
      return;

    if (keyCode==-1) {
      if (menuItems[itemCount].isFocused()) {
        controlBar.focusChild(menuItems[itemCount+1]);
        return;
      }
      if (menuItems[itemCount+2].isFocused()
      || menuItems[itemCount+3].isFocused()) {
        if (((Widget)menuItems[itemCount+4]).enabled) {
          controlBar.focusChild(menuItems[itemCount+4]);
          return;
        }
          
        if (((Widget)menuItems[itemCount+5]).enabled) {
          controlBar.focusChild(menuItems[itemCount+5]);
          return;
        }
      }
    }
      
    if (keyCode==-6) {
      if (menuItems[itemCount+1].isFocused()) {
        controlBar.focusChild(menuItems[itemCount]);
        return;
      }
      if (menuItems[itemCount+4].isFocused()
      || menuItems[itemCount+5].isFocused()) {
        if (((Widget)menuItems[itemCount+2]).enabled) {
          controlBar.focusChild(menuItems[itemCount+2]);
          return;
        }
          
        if (((Widget)menuItems[itemCount+3]).enabled) {
          controlBar.focusChild(menuItems[itemCount+3]);
          return;
        }
      }
    }
    
    controlBar.handleKey(keyCode);
  }
  
  /**
   * A phone number shorter than 11 bytes below login level 4 opens login form mode 9. Otherwise a
   * login key shorter than 16 bytes opens mode 0, and a full key logs in automatically. Both form
   * cases set loaded.
   */
  private void enterOrLogin() {
    if ((GameUi.session.phoneNumber==null
    || GameUi.session.phoneNumber.length<11)
    && GameUi.session.loginLevel<4) {
      world.loginForm.mode=9;
      world.loginForm.show();
      
      loaded=true;
      return;
    }

    if (GameUi.session.loginKey==null
    || GameUi.session.loginKey.length<16)  {
      world.loginForm.mode=0;
      world.loginForm.show();
      loaded=true;
    } else
      world.loginForm.autoLogin();
  }
  
  /**
   * loaded with ready cleared makes paint skip the splash and draw the menu. The menu is
   * reactivated and the animation restarted before the canvas is shown again.
   */
  public void restartGame() {
    loaded=true;
    ready=false;
    loadingImage=null;
    world.loginForm.mode=-1;
    
    GameUi.progressBox.hide();
    setMenuActive(true);
    startAnimation();
    world.display.setCurrent(this);
  }
}
