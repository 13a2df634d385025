import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

public class WAY4Mobile extends MIDlet {
  private ListForm listScreen = null;
  private MenuListScreen selectListScreen = null;

  private Hashtable styleParams;
  Screen currentPage = null;
  private MessageStep pendingRequest;
  private static Hashtable imageCache = new Hashtable();
  public boolean midp2;

  private SmsSender smsWorker = null;
  private SmsReceiver messageListener = null;

  private static WAY4Mobile instance;

  Image warnIcon, openIcon, okIcon, noIcon, foldIcon;
  Display display;
  MidletEngine settings;

  private Screen2 activeForm;

  /**
   * Replaces non-overlapping matches from left to right, so replace("aaa", "aa", "b") gives "ba".
   * A null source gives null, and an empty pattern returns the source unchanged.
   */
  public static final String replace(String source, String pattern, String replacement)
  {
    if (source == null)
      return null;
    if (pattern == null || replacement == null)
      throw new NullPointerException();
    if (pattern.length() == 0)
      return source;
    int searchIndex = 0;
    StringBuffer buffer = new StringBuffer(source.length() + 20);
    int beginPartIndex = 0;
    int patternIndex = 0;
    do {
      if ((patternIndex = source.indexOf(pattern, searchIndex)) == -1)
        break;
      buffer.append(source.substring(beginPartIndex, patternIndex));
      buffer.append(replacement);
      beginPartIndex = patternIndex + pattern.length();
      searchIndex = patternIndex + pattern.length();
    } while (true);
    // Appends the text after the last match, or all of it when nothing matched.
    buffer.append(source.substring(searchIndex));
    return buffer.toString();
  }

  private static boolean hasWirelessApi() {
    try {
      // Messaging support is optional on devices, so it is detected by class name instead of being
      // referenced directly.
      Class.forName("javax.wireless.messaging.MessageConnection");
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  public static String getButtonLabel(Screen formScreen, boolean prev) {
    String title;
    if (prev) {
      title = formScreen.getVars().resolve("exitlabel");
      if (title == null)
        title = "Back";
    } else {
      title = formScreen.getVars().resolve("nextlabel");
      if (title == null)
        title = "Ok";
    }
    return title;
  }

  public static int getButtonType(Screen formScreen, boolean prev) {
    String buttonTypeName;
    if (prev) {
      buttonTypeName = formScreen.getVars().resolve("exittype");
      if (buttonTypeName == null)
        buttonTypeName = "BACK";
    } else {
      buttonTypeName = formScreen.getVars().resolve("nexttype");
      if (buttonTypeName == null)
        buttonTypeName = "OK";
    }

    // Names must match exactly and in upper case; unknown names give Command.SCREEN.
    if ("OK".equals(buttonTypeName))
      return Command.OK;
    if ("BACK".equals(buttonTypeName))
      return Command.BACK;
    if ("CANCEL".equals(buttonTypeName))
      return Command.CANCEL;
    if ("EXIT".equals(buttonTypeName))
      return Command.EXIT;
    if ("STOP".equals(buttonTypeName))
      return Command.STOP;
    if ("HELP".equals(buttonTypeName))
      return Command.HELP;
    if ("ITEM".equals(buttonTypeName))
      return Command.ITEM;

    return Command.SCREEN;
  }


  public final MidletEngine getSettings() {
    return settings;
  }

  public WAY4Mobile() {
    instance = this;
    // A profile such as "MIDP-2.0" sets midp2.
    this.midp2 = System.getProperty("microedition.profiles").indexOf("2.") != -1;
  }

  protected void startApp() {
    // startApp can run again after a pause, so the engine is created only once.
    if (instance.settings == null) {
      instance.settings = new MidletEngine(this);
    }

    String[] imeiProperties = {"phone.imei", "com.nokia.IMEI", "com.sonyericsson.imei",
        "com.samsung.imei", "com.siemens.imei", "IMEI", "com.motorola.IMEI", "com.nokia.mid.imei"};

    // The first non-empty property in list order supplies IMEI.
    for (int i = 0; i < imeiProperties.length; i++) {
      String imeiValue = System.getProperty(imeiProperties[i]);

      if (imeiValue != null && !"".equals(imeiValue)) {
        this.settings.setValue("IMEI", imeiValue);
        break;
      }
    }

    // The display, icons and style parameters are set up only on the first start.
    if (display == null) {
      this.display = Display.getDisplay(this);
      // Any IOException stops loading; icons and style parameters not reached by then stay unset.
      try {
        this.okIcon = Image.createImage("/res/ok.png");
        this.noIcon = Image.createImage("/res/no.png");
        this.warnIcon = Image.createImage("/res/znak.png");
        this.openIcon = Image.createImage("/res/open.png");
        this.foldIcon = Image.createImage("/res/fold.png");
        this.styleParams = new Hashtable();
        InputStream in = getClass().getResourceAsStream("/styleparms.ini");
        int sz = in.available();
        byte[] buf = new byte[sz];
        int off = 0;
        try {
          while (off < sz) {
            off += in.read(buf, off, sz - off);
          }
        } finally {
          in.close();
        }
        String params = new String(buf);
        // A trailing CRLF lets the last line be parsed like the others.
        params = new StringBuffer().append(params).append("\r\n").toString();
        int lineEndPos;
        while ((lineEndPos = params.indexOf("\r\n")) != -1) {
          String param = params.substring(0, lineEndPos);
          params = params.substring(lineEndPos + 2, params.length());
          int p;
          // Parsing stops at the first line that has no '=' or starts with it, such as a blank
          // line, and later lines are ignored. Values may contain '=', since only the first one
          // splits.
          if ((p = param.indexOf("=")) <= 0)
            break;
          String name = param.substring(0, p);
          String value = param.substring(p + 1);
          this.styleParams.put(name, value);
        }
        // With m_defico=menu.png the folder icon is loaded from /res/menu.png, replacing fold.png.
        String menuIconPath =
            new StringBuffer().append("/res/").append(getStyleParam("m_defico")).toString();
        this.foldIcon = Image.createImage(menuIconPath);
      } catch (IOException ex) {
      }

      SplashCanvas splash = new SplashCanvas();
      this.display.setCurrent(splash);

      if (listScreen == null)
        listScreen = new ListForm(3);
      if (selectListScreen == null)
        selectListScreen = new MenuListScreen(3);
    }
    // HTTP is always reported as available; SMS only when the messaging API exists.
    this.settings.setValue("HASHTTP", "Y");
    if (hasWirelessApi()) {
      this.settings.setValue("HASSMS", "Y");
      this.smsWorker = new SmsSender();
      this.messageListener = new SmsReceiver();
      String address = "sms://:5759";
      // The listener port is opened only once. If opening fails, the error is ignored and the
      // listener stays without a connection.
      if (this.messageListener.connection == null) {
        try {
          this.messageListener.connection = (MessageConnection)Connector.open(address);
          this.messageListener.connection.setMessageListener(this.messageListener);
        } catch (IOException ex) {
        }
      }
    }
  }

  public static WAY4Mobile getInstance() {
    return instance;
  }

  private IdleTimerThread lockTimer = null;

  public final void startLockTimer() {
    String lockTime = settings.getString("LOCKTIME");
    // An unset, empty or "0" LOCKTIME disables locking; any other value must be numeric.
    if (lockTime != null && !"".equals(lockTime) && !"0".equals(lockTime)) {
      // Only one timer thread is started; later calls only set restartRequested.
      if (lockTimer == null) {
        lockTimer = new IdleTimerThread(Integer.parseInt(lockTime));
        lockTimer.start();
      }
      lockTimer.restartRequested = true;
    }
  }

  public final void clearLockTimer() {
    // Only drops the reference, so the next startLockTimer creates a new thread.
    lockTimer = null;
    System.gc();
  }

  public final void showPage(Screen screen, boolean isResume) {
    // Every page shown restarts the idle timer.
    startLockTimer();
    currentPage = screen;
    Displayable currentForm;
    if (isResume)
      currentForm = Display.getDisplay(this).getCurrent();

    // currentPage is updated even for null, which then shows nothing.
    if (screen == null)
      return;

    switch (screen.getType()) {
      case 1: {
        SubmitStep submitStep = (SubmitStep)screen;
        // Without SMSMODE, or with any value other than Y, the request goes through UploadForm. Y
        // sends by SMS on a background thread while a wait form is shown. This needs the messaging
        // API, since smsWorker exists only then.
        String smsMode = settings.getString("SMSMODE");
        if (smsMode == null) {
          new UploadForm(submitStep);
          break;
        }
        if (smsMode.equals("Y")) {
          Form waitForm = new Form(submitStep.getTitle());
          waitForm.append(new Gauge(submitStep.getSubmitText(), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
          display.setCurrent(waitForm);
          String smsCode = submitStep.getCode();
          String smsText = submitStep.getSmsText();
          // The single smsWorker is reused, so each send overwrites its step, address and text.
          this.smsWorker.step = submitStep;
          this.smsWorker.address = smsCode;
          this.smsWorker.text = smsText;
          new Thread(this.smsWorker).start();
          break;
        }
        new UploadForm(submitStep);
        break;
      }
      case 3:
        ListMenu menuStep = (ListMenu)screen;
        listScreen.currentMenu = menuStep;
        // Old commands are removed first so that repeated showings don't add duplicates.
        if (listScreen.backCommand != null)
          listScreen.removeCommand(listScreen.backCommand);
        if (listScreen.selectCommand != null)
          listScreen.removeCommand(listScreen.selectCommand);
        ItemList table = listScreen.getItems();
        while (table.entries.size() > 0) {
          table.removeFirst();
        }
        System.gc();
        Vector items = menuStep.getItems();
        listScreen.title = menuStep.getText();
        // An empty menu uses its text as the title, or "Нет данных" when the text is empty.
        String subtitle = menuStep.getText() != null && !"".equals(menuStep.getText())
            ? menuStep.getText()
            : "Нет данных";
        int maxWidth = 0;
        if (items != null) {
          for (int i = 0; i < items.size(); i++) {
            MenuItem currentItem = (MenuItem)items.elementAt(i);
            StringList row = listScreen.newList();
            row.setItem(0, currentItem.getIcon());
            // Row columns: 0 is the icon, 1 the item index as text, 2 the label.
            row.setItem(1, String.valueOf(i));
            row.setItem(2, currentItem.getLabel());
            if (currentItem.getLabel() != null) {
              int labelWidth = listScreen.font.stringWidth(currentItem.getLabel());
              if (labelWidth > maxWidth) {
                maxWidth = labelWidth + 7;
              }
            }
          }
          if (items.size() > 0) {
            listScreen.cursorRow = menuStep.getPosition();
          } else {
            listScreen.title = subtitle;
          }
        }
        // The select command is added for any item list, even an empty one.
        if (items != null) {
          listScreen.selectCommand =
              new Command(getButtonLabel(menuStep, false), getButtonType(menuStep, false), 1);
          listScreen.addCommand(listScreen.selectCommand);
        }
        if (menuStep.hasTarget()) {
          listScreen.backCommand =
              new Command(getButtonLabel(menuStep, true), getButtonType(menuStep, true), 1);
          listScreen.addCommand(listScreen.backCommand);
        }
        listScreen.resetScroll();
        // Rows use two lines when the widest label plus 7 exceeds the label column width minus 2.
        if (maxWidth > listScreen.columnAt(2).getWidth() - 2) {
          listScreen.lineCount = 2;
        } else {
          listScreen.lineCount = 1;
        }
        listScreen.refresh();
        System.gc();
        instance.display.setCurrent(listScreen);
        break;

      case 4:
        AlertStep alertStep = (AlertStep)screen;
        ErrorAlert errorAlert =
            new ErrorAlert(alertStep);
        errorAlert.setString(alertStep.getText());
        // The timeout is given in seconds, so "5" gives 5000 ms. Without timeoutRef the alert
        // stays until dismissed.
        int timeout = alertStep.timeoutRef == null ? Alert.FOREVER : Integer.parseInt(alertStep.context.expand(alertStep.timeoutRef));
        if (timeout != Alert.FOREVER) {
          timeout *= 1000;
        }
        errorAlert.setTimeout(timeout);
        Screen2 next;
        // After the alert, the menu list is shown if it has rows, otherwise the select list.
        next = this.selectListScreen;
        if (this.listScreen != null)
          if (this.listScreen.getItems().entries.size() > 0)
            next = this.listScreen;

        this.display.setCurrent(errorAlert, next);
        break;

      case 5:
        PageScreen formScreen = new PageScreen((InputField)screen);
        String helpVisibility = ((InputField)screen).getVars().resolve("showhelp");
        String buttonLabel = ((InputField)screen).getVars().resolve("hlp_alert_ok");
        // With showhelp=Y a help alert is shown first and leads to the form.
        if (helpVisibility != null && "Y".equals(helpVisibility)) {
          String title = ((InputField)screen).getTitle();
          String text = ((InputField)screen).context.expand(((InputField)screen).help);
          MessageAlert alert = new MessageAlert(title, text, formScreen, buttonLabel, AlertType.INFO);
          alert.setTimeout(Alert.FOREVER);
          instance.display.setCurrent(alert, formScreen);
        } else {
          display.setCurrent(formScreen);
        }
        break;

      case 6:
        selectListScreen.loadList((SelectFeature)screen);
        break;
      case 7:
        activeForm = ScreenFactory.buildTable((BaseTableForm)screen);
        display.setCurrent(activeForm);
        break;
      case 8:
        currentForm = display.getCurrent();
        showAlert("TEST", "OTP Generator (Reserve)");
        break;
      case 9:
        currentForm = new PageScreen((AmountForm)screen);
        display.setCurrent(currentForm);
        break;

      case 10:
        CallLinkOption linkOption = (CallLinkOption)screen;
        try {
          String callUrl = linkOption.getCallUrl();
          if (callUrl == null)
            break;
          platformRequest(linkOption.getCallUrl());
          // URLs starting with h or H make the app exit after the request; other schemes keep it
          // running.
          if (callUrl.charAt(0) == 'h' || callUrl.charAt(0) == 'H') {
            exitApp();
          }
        } catch (ConnectionNotFoundException ex) {
          showAlert("Error",
              new StringBuffer().append("Unexpected error. ").append(ex.getMessage()).toString());
        }
        break;
      case 11:
        this.pendingRequest = (MessageStep)screen;
        currentForm = new Form(this.pendingRequest.context.expand(this.pendingRequest.title));
        ((Form)currentForm).append(new Gauge(
            this.pendingRequest.context.expand(this.pendingRequest.text), false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
        display.setCurrent(currentForm);
        MessageStep step = this.pendingRequest;
        // The step's own smc overrides the SMC context variable as the SMS address.
        String code = step.smc == null ? step.context.getString("SMC") : step.smc;
        String text = step.context.expand(step.sms);
        this.smsWorker.step = step;
        this.smsWorker.address = code;
        this.smsWorker.text = text;
        new Thread(this.smsWorker).start();
        break;
      case 2:
        // Settings are closed before the app exits.
        settings.close();
        exitApp();
    }
    System.gc();
  }

  public static Image loadIcon(String name) {
    Image image = null;
    try {
      image = (Image) imageCache.get(name);
      // Failed loads return null and are not cached, so they are retried on the next call.
      if (image == null) {
        image = Image.createImage(new StringBuffer().append("/res/").append(name).append(".png").toString());
        imageCache.put(name, image);
      }
    } catch (IOException ex) {
    }
    return image;
  }

  public final String getStyleParam(String name) {
    return (String)styleParams.get(name);
  }

  public void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // The SMS connection is closed before the app is destroyed.
    if (messageListener != null) {
      if (messageListener.connection != null) {
        try {
          messageListener.connection.close();
          messageListener.connection = null;
        } catch (IOException ex) {
        }
      }
    }
    exitApp();
  }

  private void exitApp() {
    if (lockTimer != null)
      lockTimer.stopped = true;
    notifyDestroyed();
  }

  final void showAlert(String title, String text) {
    Alert alert = new Alert(title);
    alert.setString(text);
    alert.setTimeout(Alert.FOREVER);
    // Returns to the menu list if it has rows, otherwise to the select list.
    Screen2 next = this.selectListScreen;
    if (this.listScreen != null) {
      if (this.listScreen.getItems().entries.size() > 0) {
        next = this.listScreen;
      }
    }
    display.setCurrent(alert, next);
  }

  public static void showAlertOn(String title, String text, Displayable next, String okLabel) {
    // Uses the instance set in the constructor and needs startApp to have set the display.
    MessageAlert alert = new MessageAlert(title, text, next, okLabel);
    alert.setTimeout(Alert.FOREVER);
    instance.display.setCurrent(alert, next);
  }
}
