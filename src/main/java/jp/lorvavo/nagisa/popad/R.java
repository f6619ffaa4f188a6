package jp.lorvavo.nagisa.popad;

public final class R {
  public static final class drawable {
    public static final int ic_launcher=0x7f020053;
  }
  public static final class id {
    public static final int Separator=0x7f08004d;
    public static final int button1=0x7f08004a;
    public static final int button2=0x7f08004b;
    public static final int button3=0x7f08004c;
    public static final int textView1=0x7f08002a;
    public static final int textView2=0x7f080049;
  }
  public static final class layout {
    public static final int default_dialog=0x7f03001a;
  }
  public static final class string {
    public static final int app_name=0x7f060000;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f070000;
    public static final int AppTheme=0x7f070001;
  }
}
