/*
 * Reads the properties-style resource "/local.txt" and fills static text fields and the label
 * tables of PagedText, HighScoreTable, OptionMenu, OptionMenu2 and Screen. The constructor splits
 * the locale name into language and variant, then builds a local StringTable that decodes the
 * resource as UTF-8 for ja or zh and as ISO-8859-1 otherwise. It loads only the suffixed entries
 * that match the current locale, then resolves each key with variant, language and bare fallbacks.
 * Later steps reuse values set earlier, such as startGameText, OptionMenu2.titles[3] and
 * OptionMenu.options[1][3], so the order of assignments matters.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import javax.microedition.lcdui.Command;

public class Localizer
{
  /**
   * Shared by isLanguage and lookup. It is lower-cased only when the locale name contains a
   * hyphen.
   */
  protected static String language;
  /**
   * Text after the first hyphen, or after the second if there are two, so "en-US" gives "US". It
   * stays as it was when the name has no hyphen.
   */
  protected static String variant;
  /**
   * Cleared for ja and zh; nothing shown here sets it back to true.
   */
  static boolean latinText = true;
  public static String freeTrialMessage;
  public static String carNotAvailableMessage1;
  public static String carNotAvailableMessage2;
  public static String versionText;
  public static String loadingText;
  public static String pressCenterText;
  public static String timeTrialRecordsText;
  public static String bestLapText;
  public static String newGameSetupText;
  public static String winnerText;
  public static String pausedText;
  public static String startGameText;
  public static String markText;
  public static String footerLine1;
  public static String footerLine2;

  /**
   * Lower-cases only the argument, so a match relies on language already being stored in lower
   * case.
   */
  public static boolean isLanguage(String code)
  {
    return language.equals(code.toLowerCase());
  }

  // Splits a text at '\n' into separate lines.
  private String[] splitLines(String text)
  {
    // Null input gives null output, which then lands in the PagedText.pages slot.
    if (text == null)
      return null;
    // Counts '\n' (code 10) and adds one, so "a\nb\n" yields three lines, the last one empty.
    int pos = -1;
    int count = 1;
    while ((pos = text.indexOf(10, pos + 1)) != -1)
      ++count;
    String[] lines = new String[count];
    pos = 0;
    // Each pass cuts the text up to the next newline, then steps pos past that newline.
    for (int i = 0; i < count - 1; ++i)
    {
      int start = pos;
      pos = text.indexOf(10, pos);
      lines[i] = text.substring(start, pos);
      ++pos;
    }
    // The remainder after the final newline, which may be empty.
    lines[(count - 1)] = text.substring(pos);
    return lines;
  }

  /**
   * With a null name, language and variant keep whatever static values they already hold.
   */
  public Localizer(String localeName)
  {
    if (localeName != null)
    {
      // 45 is '-'.
      int i = localeName.indexOf(45);
      if (i != -1)
      {
        language = localeName.substring(0, i).toLowerCase();
        localeName = localeName.substring(i + 1);
        i = localeName.indexOf(45);
        if (i == -1)
        {
          variant = localeName;
        }
        else
        {
          // With two hyphens the middle part is dropped, so "zh-Hant-TW" gives variant "TW".
          variant = localeName.substring(i + 1);
        }
      }
      else
      {
        language = localeName;
      }
    }
    if ((language.equals("ja")) || (language.equals("zh")))
      latinText = false;

    class StringTable
    {
      InputStream input;
      Reader reader;
      Hashtable table;

      /**
       * Tries the most specific key first: with language "de" and variant "AT", "StrYes" checks
       * "StrYes_de_AT", then "StrYes_de", then "StrYes". It returns null when none exist.
       */
      public String lookup(String key)
      {
        String str;
        if ((str = (String)this.table.get(key + "_" + Localizer.language + "_" + Localizer.variant)) != null)
          return str;
        if ((str = (String)this.table.get(key + "_" + Localizer.language)) != null)
          return str;
        return ((String)this.table.get(key));
      }

      // Reads "key=value" lines. A line starting with '#' or '!' is a comment, a trailing
      // backslash continues the value on the next line, and keys with a "_language" or
      // "_language_variant" suffix are only kept for the current locale.
      public void load()
      {
        // Starts at capacity 50; a later line with the same key overwrites the earlier one.
        this.table = new Hashtable(50);
        try
        {
          // buffer holds the current logical line, and last is the index of its last non-blank
          // character, or -1 while nothing counts.
          StringBuffer buffer = new StringBuffer();
          int last = -1;
          int ch;
          do
          {
            ch = this.reader.read();
            switch ((char)ch)
            {
            case '!':
            case '#':
              // '#' or '!' starts a comment only at the start of a line or right after a
              // continuation; elsewhere it is ordinary text.
              if ((buffer.length() != 0) && (buffer.charAt(last) != '\n'))
              {
                last = buffer.length();
                buffer.append((char)ch);
                break;
              }
              while (((ch = this.reader.read()) != -1) && ((char)ch != '\n'));
              break;
            case '\t':
            case '\r':
            case ' ':
              // Leading blanks are dropped. Inner blanks are kept but do not move last, so
              // trailing blanks are cut at flush.
              if ((buffer.length() > 0) && (buffer.charAt(last) != '\n'))
              {
                buffer.append((char)ch);
              }
              break;
            case '\n':
            default:
              if ((ch != -1) && ((char)ch != '\n'))
              {
                last = buffer.length();
                buffer.append((char)ch);
              }
              else
              {
                // A trailing backslash becomes a real '\n' in the value, and blanks after it are
                // discarded. This is what gives splitLines multi-line help text to split.
                if ((last >= 0) && (buffer.charAt(last) == '\\'))
                {
                  buffer.setCharAt(last, '\n');
                  buffer.setLength(last + 1);
                  break;
                }
                // Trims trailing blanks; with last at -1 this empties the buffer.
                buffer.setLength(last + 1);
                String line;
                int separator;
                // 61 is '='. Blank lines and lines without '=' are discarded.
                if ((separator = (line = buffer.toString()).indexOf(61)) == -1)
                {
                  last = -1;
                  buffer.setLength(0);
                }
                else
                {
                  String key = line.substring(0, separator).trim();
                  int underscore;
                  // 95 is '_'. For "de"/"AT", "Help_de" and "Help_de_AT" are kept, while "Help_fr"
                  // and "Help_de_CH" are dropped.
                  if ((underscore = key.indexOf(95)) != -1)
                  {
                    String suffix = key.substring(underscore + 1);
                    if (((Localizer.variant != null) && (suffix.indexOf(95) != -1) && (!suffix.equals(Localizer.language + "_" + Localizer.variant))) || ((suffix.indexOf(95) == -1) && (!suffix.equals(Localizer.language))))
                    {
                      last = -1;
                      buffer.setLength(0);
                      // Inside do-while, continue jumps to the ch != -1 test, so a skipped line at
                      // end of stream still ends the loop.
                      continue;
                    }
                  }
                  // Only the first '=' separates key from value, so later '=' characters stay in
                  // the value.
                  line = line.substring(separator + 1).trim();
                  this.table.put(key, line);
                  last = -1;
                  buffer.setLength(0);
                }
              }
            }
          }
          while (ch != -1);
          // Any exception skips this close and leaves the entries read so far.
          this.input.close();
        }
        catch (Exception e)
        {
        }
      }

      /**
       * Exceptions while opening are swallowed, and the reader stays null; load then ends in its
       * own catch with an empty table.
       */
      public StringTable(String language)
      {
        super();
        this.table = null;
        try
        {
          this.input = getClass().getResourceAsStream("/local.txt");
          if ((language.equals("ja")) || (language.equals("zh")))
          {
            this.reader = new InputStreamReader(this.input, "UTF-8");
          }
          else
          {
            try
            {
              this.reader = new InputStreamReader(this.input, "ISO8859-1");
            }
            catch (UnsupportedEncodingException e)
            {
              // Falls back to an alternate charset name when the first spelling is rejected.
              this.reader = new InputStreamReader(this.input, "ISO8859_1");
            }
          }
        }
        catch (Exception e)
        {
        }
      }
    }
    // Must run before any lookup, because table is null until load fills it.
    StringTable locale = new StringTable(language);
    locale.load();

    versionText = locale.lookup("StrVersion");
    loadingText = locale.lookup("Loading");
    pressCenterText = locale.lookup("PressCenter");
    timeTrialRecordsText = locale.lookup("StrTimeTrialRecords");
    bestLapText = locale.lookup("StrBestLap");
    newGameSetupText = locale.lookup("StrNewGameSetup");
    winnerText = "** " + locale.lookup("StrWinner") + " **";
    pausedText = locale.lookup("StrPaused");
    startGameText = locale.lookup("StrStartGame");
    markText = locale.lookup("StrCleared");
    footerLine1 = locale.lookup("StrSetupFooter1");
    footerLine2 = locale.lookup("StrSetupFooter2");

    String text;
    // Slots 0, 3, 4 and 5 get help text here and slot 1 gets the about page below; slot 2 is not
    // set in this constructor.
    PagedText.pages = new String[6][];
    PagedText.pages[0] = splitLines(text = locale.lookup("HelpText1"));
    PagedText.pages[3] = splitLines(text = locale.lookup("HelpTextTrialStart"));
    PagedText.pages[4] = splitLines(text = locale.lookup("HelpTextTrialEnd"));
    PagedText.pages[5] = splitLines(text = locale.lookup("HelpTextTrialExit"));
    freeTrialMessage = locale.lookup("StrFreeTrial1");
    carNotAvailableMessage1 = locale.lookup("StrCarNotAvailable1");
    carNotAvailableMessage2 = locale.lookup("StrCarNotAvailable2");

    String paddedLabel;
    int length = 0;
    // Counts down from 5 to 0, while the keys are numbered 1 to 6.
    for (int i = 5; i >= 0; --i)
    {
      HighScoreTable.rankNames[i] = locale.lookup("StrRank" + (i + 1));

      // nameLength only grows, so it ends as the widest of its old value and the six rank names.
      if ((length = HighScoreTable.rankNames[i].length()) > HighScoreTable.nameLength)
        HighScoreTable.nameLength = length;

      OptionMenu2.titles[i] = locale.lookup("StrSettings" + (i + 1));

      text = locale.lookup("StrSettingsControl-D-" + (i + 1));

      // Pads the label to nine characters plus a space: "Speed" gets four spaces and then ' '.
      // Labels must be at most nine characters long.
      paddedLabel = text + "         ".substring(text.length()) + ' ';

      // Prefixes the same padded label onto each of the three existing label rows for index i.
      OptionMenu2.controlLabels[0][i] = paddedLabel + OptionMenu2.controlLabels[0][i];
      OptionMenu2.controlLabels[1][i] = paddedLabel + OptionMenu2.controlLabels[1][i];
      OptionMenu2.controlLabels[2][i] = paddedLabel + OptionMenu2.controlLabels[2][i];

      // Rows 1 to 3 are localized here. Row 3 builds the prefix plus a letter starting at 'A'
      // (65); the others use keys like "StrSettings2-1".
      if ((i > 0) && (i < 4))
      {
        for (int j = OptionMenu2.settingValues[i].length - 1; j >= 0; --j)
        {
          if (i == 3)
            OptionMenu2.settingValues[i][j] = locale.lookup("StrSettings" + (i + 1) + "-Pre") + ' ' + (char)(65 + j);
          else
            OptionMenu2.settingValues[i][j] = locale.lookup("StrSettings" + (i + 1) + '-' + (j + 1));
        }
      }
      // carNames may hold fewer than six entries.
      if (i < OptionMenu2.carNames.length)
        OptionMenu2.carNames[i] = locale.lookup("StrSettingsCar-D-" + (i + 1));
    }
    Screen.menuLines[0] = locale.lookup("StrPauseMenuItem1");
    Screen.menuLines[1] = locale.lookup("StrPauseMenuItem3");

    // Rows 4 and 5 share the same On and Off strings.
    OptionMenu2.settingValues[4][0] = (OptionMenu2.settingValues[5][0] = locale.lookup("StrOn"));
    OptionMenu2.settingValues[4][1] = (OptionMenu2.settingValues[5][1] = locale.lookup("StrOff"));

    // Each of the four courses gets three lines: name, lap count and top speed.
    OptionMenu2.courseInfo[0] = new String[3];
    OptionMenu2.courseInfo[1] = new String[3];
    OptionMenu2.courseInfo[2] = new String[3];
    OptionMenu2.courseInfo[3] = new String[3];
    OptionMenu2.courseInfo[0][0] = (OptionMenu2.courseInfo[1][0] = locale.lookup("StrNormalCourse"));
    OptionMenu2.courseInfo[2][0] = (OptionMenu2.courseInfo[3][0] = locale.lookup("StrLongCourse"));

    String lapsPrefix = locale.lookup("StrRaceXLapsPre");
    String lapsSuffix = locale.lookup("StrRaceXLapsPost");
    // Adds the space only when the prefix is non-empty, so an empty prefix gives "2 " plus the
    // suffix. Both keys must exist, since equals is called on the result.
    if (!lapsPrefix.equals(""))
      lapsPrefix = lapsPrefix + ' ';

    // Course 0 has two laps; courses 1 to 3 share one three-lap string.
    OptionMenu2.courseInfo[0][1] = (lapsPrefix + "2 " + lapsSuffix);
    OptionMenu2.courseInfo[1][1] = (OptionMenu2.courseInfo[2][1] = OptionMenu2.courseInfo[3][1] = lapsPrefix + "3 " + lapsSuffix);

    String speedPrefix = locale.lookup("StrMaxSpeedPre");
    String speedSuffix = locale.lookup("StrMaxSpeedPost");
    // Speeds are 160 for course 0, 200 for courses 1 and 2, and 220 for course 3, each with a
    // leading space.
    OptionMenu2.courseInfo[0][2] = (speedPrefix + " 160" + speedSuffix);
    OptionMenu2.courseInfo[1][2] = (OptionMenu2.courseInfo[2][2] = speedPrefix + " 200" + speedSuffix);
    OptionMenu2.courseInfo[3][2] = (speedPrefix + " 220" + speedSuffix);
    // Scans every settingValues entry, including ones not set in this constructor, so none of them
    // may be null.
    OptionMenu2.maxValueLength = 0;
    for (int i = OptionMenu2.settingValues.length - 1; i >= 0; --i)
    {
      for (int m = OptionMenu2.settingValues[i].length - 1; m >= 0; --m)
        if ((length = OptionMenu2.settingValues[i][m].length()) > OptionMenu2.maxValueLength)
          OptionMenu2.maxValueLength = length;
    }

    // Index 0 is not assigned here.
    OptionMenu.labels[1] = new String[1];
    OptionMenu.labels[1][0] = locale.lookup("StrMenuHeading");
    // Both menus share one heading array.
    OptionMenu.labels[2] = OptionMenu.labels[1];
    OptionMenu.labels[3] = new String[2];
    OptionMenu.labels[4] = new String[2];
    OptionMenu.labels[3][0] = locale.lookup("StrTitleReturnConfirm1");
    OptionMenu.labels[3][1] = locale.lookup("StrTitleReturnConfirm2");
    OptionMenu.labels[4][0] = locale.lookup("StrQuitGameConfirm1");
    OptionMenu.labels[4][1] = locale.lookup("StrQuitGameConfirm2");

    OptionMenu.options[1] = new String[6];
    OptionMenu.options[2] = new String[4];
    OptionMenu.options[3] = new String[2];
    // Both confirm menus share the one Yes/No array.
    OptionMenu.options[4] = OptionMenu.options[3];
    OptionMenu.options[1][3] = (OptionMenu.options[2][2] = locale.lookup("StrMenuItemHelp"));
    OptionMenu.options[1][4] = (locale.lookup("StrMenuItemAbout"));
    OptionMenu.options[1][5] = (locale.lookup("StrMenuItemRecords"));
    // Relies on titles[3] having been set in the loop above.
    OptionMenu.options[1][2] = (OptionMenu.options[2][1] = OptionMenu2.titles[3]);
    OptionMenu.options[3][0] = locale.lookup("StrYes");
    OptionMenu.options[3][1] = locale.lookup("StrNo");
    // Type 1 is Command.SCREEN with priority 1. One blank command fills three slots.
    Screen.rightCommands[4] = (Screen.rightCommands[0] = (Screen.leftCommands[0] = new Command("", 1, 1)));
    Screen.leftCommands[1] = new Command(locale.lookup("SoftkeyEnd"), 1, 1);
    Screen.rightCommands[1] = new Command(locale.lookup("SoftkeyMenu"), 1, 1);
    Screen.leftCommands[2] = (Screen.leftCommands[4] = new Command(locale.lookup("SoftkeyBack"), 1, 1));
    Screen.rightCommands[2] = new Command(OptionMenu.options[1][3], 1, 1);
    Screen.leftCommands[3] = new Command(locale.lookup("SoftkeyPause"), 1, 1);
    Screen.rightCommands[3] = new Command(locale.lookup("SoftkeyView"), 1, 1);
    // Takes startGameText up to its last ':' and trims it, so "Start Game: x" gives "Start Game".
    // The text must contain ':'.
    OptionMenu.options[1][1] = startGameText.substring(0, startGameText.lastIndexOf(':')).trim();
    OptionMenu.options[1][0] = (OptionMenu.options[2][0] = locale.lookup("StrMenuItemGetGame"));
    // Reuses the label of the SoftkeyEnd command.
    OptionMenu.options[2][3] = Screen.leftCommands[1].getLabel();
    Screen.rightCommands[5] = new Command(locale.lookup("SoftkeyTrialStart"), 1, 1);
    Screen.leftCommands[5] = (Screen.leftCommands[6] = new Command(locale.lookup("SoftkeyTrialExit"), 1, 1));
    Screen.rightCommands[6] = new Command(locale.lookup("SoftkeyLaunchBrowser"), 1, 1);

    // Only the first title is set here, using the Help menu text.
    PagedText.titles = new String[6];
    PagedText.titles[0] = OptionMenu.options[1][3];

    PagedText.pages[1] = new String[6];
    // About page rows 0 and 2 are empty, row 1 wraps the About item in "%C%[...]", and rows 3 to 5
    // stay null here.
    PagedText.pages[1][2] = (PagedText.pages[1][0] = "");
    PagedText.pages[1][1] = "%C%[" + OptionMenu.options[1][4] + ']';

    text = null;
  }
}
