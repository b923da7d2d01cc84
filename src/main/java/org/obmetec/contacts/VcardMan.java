/*
 * Imports the cards of a vCard text file into the contact store through a ContactsMan. countVcards
 * finds the total first, so that importVcardFile can scale progress. importVcardFile then reads
 * the whole file on a background thread, gathers each card's property lines into a set and hands
 * that set to addVcardData. addVcardData creates a person from the N line, then attaches TEL and
 * EMAIL lines to that person. order and grpId are read for every card while the thread runs, so
 * set them before starting an import.
 */
package org.obmetec.contacts;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

public class VcardMan {

  /**
   * Receives every person, phone and contact-method write made by an import.
   */
  private ContactsMan contMan;

  /** 0 - First, second | 1 - Second, First | 2 - Second, comma, First */
  private int order;

  /** Group ID */
  private int grpId;

  public VcardMan(ContactsMan contMan) {
    super();
    this.contMan = contMan;
  }

  /**
   * @param contMan
   * @param order
   *          0 - First, second; 1 - Second, first; 2 - Second, comma, first
   */
  public VcardMan(ContactsMan contMan, int order) {
    super();
    this.contMan = contMan;
    this.order = order;
  }

  /**
   * A card counts only when END:VCARD follows an open BEGIN:VCARD. An END with no BEGIN adds
   * nothing, and a card that is never closed is not counted. Lines are trimmed and compared
   * case-sensitively.
   */
  public static int countVcards(File f) throws IOException {
    BufferedReader br = new BufferedReader(new FileReader(f));
    boolean bInVcard = false;
    int iCount = 0;
    while (true) {
      String sLine = br.readLine();
      if (sLine == null)
        break;
      if (sLine.trim().equals("BEGIN:VCARD")) {
        bInVcard = true;
      } else if (sLine.trim().equals("END:VCARD")) {
        if (bInVcard) {
          iCount++;
        }
        bInVcard = false;
      }
    }
    br.close();
    return iCount;
  }

  public void importVcardFile(final File f, final Handler hdlProgress) throws IOException {
    Log.v("VcardMan", "importVcardFile start");
    // The file is read twice, once here to get the total and once on the thread. The reader is
    // opened on the caller's thread, so a missing file throws before any thread starts, and the
    // method returns at once with results arriving through hdlProgress.
    final int iTotal = countVcards(f);
    final BufferedReader br = new BufferedReader(new FileReader(f));
    Thread thr = new Thread() {
      // lstLines and i are fields rather than locals so that rec can look ahead and move the loop
      // index past the lines it joins.
      List<String> lstLines = new ArrayList<String>();
      int i;

      @Override
      public void run() {
        String sLine;
        boolean bInVcard = false;
        int iCount = 0;
        // A set holds one card's lines, so duplicate lines collapse, and iteration order is not
        // file order.
        Set<String> st = new HashSet<String>();
        try {
          while (true) {
            sLine = br.readLine();
            if (sLine == null)
              break;
            lstLines.add(sLine);
          }
          br.close();
          for (i = 0; i < lstLines.size(); i++) {
            sLine = lstLines.get(i);
            if (sLine.trim().equals("BEGIN:VCARD")) {
              bInVcard = true;
            } else if (sLine.trim().equals("END:VCARD")) {
              if (bInVcard) {
                iCount++;
              }
              bInVcard = false;
              // This runs on every END:VCARD line, even one with no matching BEGIN, when the set
              // is normally empty.
              addVcardData(st);
              Message msgProgress = hdlProgress.obtainMessage(Contacts.WHAT_STEP);
              // Progress is in hundredths of a percent, so 10000 means done. For example, 3 of 8
              // cards gives 3 * 10000 / 8 = 3750. A file with no card gives 0.
              msgProgress.obj = iTotal == 0 ? 0 : iCount * 10000 / iTotal;
              msgProgress.sendToTarget();
              st.clear();
            } else if (bInVcard) {
              // Only lines inside a card are kept, after their continuation lines are joined.
              sLine = rec(sLine);
              st.add(sLine);
            }
          }
        } catch (IOException e) {
          Log.e("importVcardFile", e.getMessage());
        }
        // WHAT_STEP reports progress and WHAT_FINISH reports the final card count. WHAT_FINISH is
        // sent even after a read error.
        Message msgProgress = hdlProgress.obtainMessage(Contacts.WHAT_FINISH);
        msgProgress.obj = iCount;
        msgProgress.sendToTarget();
      }

      /**
       * Joins a line ending with '=' with the following lines that start with
       * '=', dropping that leading '=' of each continuation line.
       */
      private String rec(String sLine) {
        // Example: "X;ENCODING=QUOTED-PRINTABLE:ab=" followed by "=cd" gives
        // "X;ENCODING=QUOTED-PRINTABLE:ab=cd". Because the next line is itself passed through rec,
        // a chain of lines ending in '=' joins into one.
        if (sLine.endsWith("=")) {
          String sLineNext = lstLines.get(i + 1);
          if (sLineNext.startsWith("=")) {
            i++;
            sLine += rec(sLineNext).substring(1);
          }
        }
        return sLine;
      }

    };
    thr.start();
  }

  /**
   * Only the first N line reached in the set creates a person. TEL and EMAIL lines are attached to
   * that person; a card with no N line adds nothing.
   */
  private void addVcardData(Set<String> data) {
    Log.v("VcardMan", "addVcardData start");
    Uri uriPerson = null;
    for (String s : data) {
      // Everything before the first colon is split on ';'. The first token is the property name,
      // and the later tokens are parameters.
      int iColonIdx = s.indexOf(":");
      if (iColonIdx == -1)
        continue;
      String sPart1 = s.substring(0, iColonIdx);
      StringTokenizer st = new StringTokenizer(sPart1, ";");
      String sPart1Token = st.nextToken();
      if (!"N".equals(sPart1Token))
        continue;
      String sEnc = null;
      String sCharset = null;
      while (st.hasMoreTokens()) {
        String sToken = st.nextToken();
        // Parameter names are matched case-insensitively. Any ENCODING value at all switches on
        // quoted-printable decoding.
        if (sToken.toLowerCase().trim().startsWith("encoding")) {
          sEnc = parseValue(sToken);
          Log.v("VcardMan", "sEnc = " + sEnc);
        } else if (sToken.toLowerCase().trim().startsWith("charset")) {
          sCharset = parseValue(sToken);
          Log.v("VcardMan", "sCharset = " + sCharset);
        }
      }
      if (sCharset == null) {
        // Default charset
        sCharset = "utf8";
      }
      String sPart2 = s.substring(iColonIdx + 1);
      Log.v("VcardMan", "sPart2 = " + sPart2);
      // If decoding fails, the failure is logged and the undecoded text is kept as the name.
      if (sEnc != null) {
        try {
          QuotedPrintableCodec codec = new QuotedPrintableCodec();
          try {
            sPart2 = codec.decode(sPart2, sCharset);
          } catch (DecoderException e) {
            Log.v("VcardMan", e.getMessage());
            e.printStackTrace();
          }
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        Log.v("VcardMan", ">sPart2 = " + sPart2);
      }
      uriPerson = addNData(sPart2);
      // Only one N line is used per card, and with a set that is not necessarily the first one in
      // the file.
      break;
    }
    Log.v("VcardMan", "uri: " + uriPerson);
    if (uriPerson == null)
      return;
    // The whole set is walked again. Lines other than TEL and EMAIL, including the N line, are
    // ignored here.
    for (String sPart : data) {
      int iColonIdx = sPart.indexOf(":");
      if (iColonIdx == -1)
        continue;
      String sPart1 = sPart.substring(0, iColonIdx);
      String sPart2 = sPart.substring(iColonIdx + 1);
      StringTokenizer stPart1 = new StringTokenizer(sPart1, ";");
      String sRecName = stPart1.nextToken();
      if ("TEL".equals(sRecName)) {
        addTelData(uriPerson, sPart2, stPart1);
      } else if ("EMAIL".equals(sRecName)) {
        addContData(uriPerson, sPart2);
      }
    }
  }

  private String parseValue(String sToken) {
    int iEqIdx = sToken.indexOf("=");
    return iEqIdx == -1 ? null : sToken.substring(iEqIdx + 1);
  }

  private void addContData(Uri uriPerson, String sPart2) {
    contMan.addContactMethod(uriPerson, sPart2, 3, 1);
  }

  private void addTelData(Uri uriPerson, String sPart2, StringTokenizer stPart1) {
    // Every TYPE= token is checked, and only the first value in its comma list counts. An unknown
    // value leaves the previous type. For example, "TEL;TYPE=CELL,VOICE" gives 2.
    int iType = 7; // other
    while (stPart1.hasMoreTokens()) {
      String sToken = stPart1.nextToken();
      if (sToken.startsWith("TYPE=")) {
        StringTokenizer stTypes = new StringTokenizer(sToken.substring(5), ",");
        String sType = stTypes.nextToken();
        if ("HOME".equals(sType)) {
          iType = 1;
        } else if ("WORK".equals(sType)) {
          iType = 3;
        } else if ("FAX".equals(sType)) {
          iType = 5;
        } else if ("PAGER".equals(sType)) {
          iType = 6;
        } else if ("CELL".equals(sType)) {
          iType = 2;
        }
      }
    }
    contMan.addPhone(uriPerson, sPart2, iType);
  }

  /**
   * N holds family;given;further parts. StringTokenizer skips empty fields, so "Doe;;Q" makes "Q"
   * the first name. With the comma order, "Doe;John;Q;Dr." becomes "Doe, John Q Dr.". If order
   * matches none of the three constants, only the parts after the first two are kept.
   */
  private Uri addNData(String sPart2) {
    StringBuilder sbName = new StringBuilder();
    StringTokenizer stPart2 = new StringTokenizer(sPart2, ";");
    String sFirstName = "", sLastName = "";
    if (stPart2.hasMoreTokens()) {
      sLastName = stPart2.nextToken();
    }
    if (stPart2.hasMoreTokens()) {
      sFirstName = stPart2.nextToken();
    }
    if (order == Contacts.PREF_ORDER_FL) {
      sbName.append(sFirstName).append(" ").append(sLastName);
    } else if (order == Contacts.PREF_ORDER_LF) {
      sbName.append(sLastName).append(" ").append(sFirstName);
    } else if (order == Contacts.PREF_ORDER_LCF) {
      sbName.append(sLastName).append(", ").append(sFirstName);
    }
    // Put whitespace after first and last name
    if (stPart2.hasMoreElements()) {
      sbName.append(" ");
    }
    while (stPart2.hasMoreTokens()) {
      sbName.append(stPart2.nextToken());
      // Separate the remaining parts with whitespace
      if (stPart2.hasMoreElements()) {
        sbName.append(" ");
      }
    }
    // Every person from this import goes into the group held in grpId when the card is processed.
    return contMan.addPerson(sbName.toString(), grpId);
  }

  /**
   * getOrder.
   * 
   * @return int - name order; 0 - First, second | 1 - Second, First | 2 - Second, comma, First
   */
  public int getOrder() {
    return order;
  }

  /**
   * setOrder.
   * 
   * @param order int - name order; 0 - First, second | 1 - Second, First | 2 - Second, comma, First
   */
  public void setOrder(int order) {
    this.order = order;
  }

  public int getGrpId() {
    return grpId;
  }

  public void setGrpId(int grpId) {
    this.grpId = grpId;
  }

}
