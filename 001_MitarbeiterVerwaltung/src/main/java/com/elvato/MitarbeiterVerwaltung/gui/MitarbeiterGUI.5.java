package com.elvato.MitarbeiterVerwaltung.gui;
import com.elvato.MitarbeiterVerwaltung.model.DashboardStats;
import com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter;
import com.elvato.MitarbeiterVerwaltung.service.DatabaseService;
import com.elvato.MitarbeiterVerwaltung.service.EmailSender;
import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

public class MitarbeiterGUI extends JFrame {

    // ---- Services ----
    private DatabaseService dbService;
    private EmailSender emailSender;

    // ---- Daten ----
    private ArrayList<Mitarbeiter> mitarbeiterListe = new ArrayList<>();
    private List<JLabel> statValueLabels = new ArrayList<>();

    // ---- Dashboard Models ----
    private KpiKarte kpiMitarbeiter;
    private KpiKarte kpiFahrzeuge;
    private KpiKarte kpiOnline;
    private DefaultTableModel onlineFahrerModel; // Laufende und in 24h beendete Schichten
    private DefaultTableModel recentSchichtenModel;
    private JTextField archivKennzeichenFilter;
    private JTextField archivDatumFilter;

    // ---- Datum/Zeit Formatter ----
    private static final java.time.format.DateTimeFormatter DT_FMT = java.time.format.DateTimeFormatter.ofPattern("dd.MM.yy HH:mm");

    // ---- Panels ----
    private JPanel pnlDashboard;

    /** Name des Online-Fahrers → Mitarbeiter-Nr. */
    private final java.util.Map<String, Integer> onlineFahrerNr = new java.util.HashMap<>();

    /** Eine Zeile der Hinweise-Liste: Krankmeldung (mit Datei + Aktionen) oder Urlaubsantrag. */
    private JPanel abwesenheitZeile(java.util.Map<String, Object> a) {
        // Any other typ, including a missing one, is shown as a vacation request.
        boolean krank = "KRANK".equals(a.get("typ"));
        // id must be present as a Number. Otherwise building the row throws.
        long id = ((Number) a.get("id")).longValue();
        String name = String.valueOf(a.getOrDefault("fahrerName", "?"));

        JPanel zeile = new JPanel(new net.miginfocom.swing.MigLayout(
            "insets 0, fillx", "[grow,fill][][][]"));
        zeile.setOpaque(false);
        // Masking with 0xFFFFFF drops the alpha byte, so an ARGB value of 0xFF999999 becomes
        // "#999999" for the HTML font tag.
        String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);
        // Only "<" is escaped, so a remark cannot open an HTML tag inside the label. The remark is
        // set in German quotation marks after a middle dot.
        String bem = a.get("bemerkung") == null ? "" : " · „" + String.valueOf(a.get("bemerkung")).replace("<","&lt;") + "“";
        String text;
        if (krank) {
            // Without an end date only "krankgemeldet" is shown, with no range.
            String zeitraum = a.get("bis") != null
                ? "krank " + datumDe(a.get("von")) + " – " + datumDe(a.get("bis"))
                : "krankgemeldet";
            text = "<html>•  <b>" + name + "</b> — " + zeitraum
                + "<font color='" + grau + "'> · eingereicht "
                + datumDe(String.valueOf(a.get("erstelltAm")).substring(0, 10)) + bem + "</font></html>";
        } else {
            // The count includes both ends: von equal to bis gives 1 day, and dates two days apart
            // give 3. If either date fails to parse, the label shows "0 Tage".
            long tage = 0;
            try {
                tage = java.time.temporal.ChronoUnit.DAYS.between(
                    java.time.LocalDate.parse(String.valueOf(a.get("von"))),
                    java.time.LocalDate.parse(String.valueOf(a.get("bis")))) + 1;
            } catch (Exception ignored) {}
            text = "<html>•  <b>" + name + "</b> — Urlaub " + datumDe(a.get("von"))
                + " – " + datumDe(a.get("bis"))
                + " <font color='" + grau + "'>(" + tage + (tage == 1 ? " Tag" : " Tage") + ")"
                + bem + "</font></html>";
        }
        JLabel l = new JLabel(text);
        l.setFont(UIConstants.FONT_BODY);
        l.setForeground(UIConstants.TEXT_PRIMARY);
        zeile.add(l, "wmin 0");
        if (krank) {
            // Sick notes must carry fahrerId as a Number, because it is needed to download the
            // file.
            int nr = ((Number) a.get("fahrerId")).intValue();
            String datei = a.get("pdfDatei") == null ? null : String.valueOf(a.get("pdfDatei"));
            JButton ansehen = UIConstants.createButton("Ansehen", "document",
                UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            ansehen.setFont(UIConstants.FONT_SMALL);
            // Viewing and forwarding both need a file. Marking as done works without one.
            ansehen.setEnabled(datei != null);
            ansehen.addActionListener(e -> krankmeldungLaden(nr, datei, f -> {
                try { DateiOeffnen.oeffnen(f); }
                catch (Exception ex) {
                    ToastNotification.error(this, "Öffnen fehlgeschlagen: " + ex.getMessage());
                }
            }));
            JButton weiter = UIConstants.createButton("Weiterleiten", "send",
                    UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
            weiter.setFont(UIConstants.FONT_SMALL);
            weiter.setEnabled(datei != null);
            weiter.addActionListener(e -> krankmeldungWeiterleiten(id, nr, name, datei));
            JButton erledigt = UIConstants.createButton("Erledigt", "check-circle",
                    UIConstants.BG_SURFACE, UIConstants.BG_HOVER);
            erledigt.setFont(UIConstants.FONT_SMALL);
            erledigt.setToolTipText("Ohne Weiterleiten als erledigt markieren");
            erledigt.addActionListener(e -> abwesenheitSetzen(id, "ERLEDIGT", null,
                "Als erledigt markiert."));
            zeile.add(ansehen);
            zeile.add(weiter);
            zeile.add(erledigt);
        } else {
            JButton ja = UIConstants.createButton("Genehmigen", "check-circle",
                    UIConstants.ACCENT, UIConstants.ACCENT_HOVER);
            ja.setFont(UIConstants.FONT_SMALL);
            ja.addActionListener(e -> abwesenheitSetzen(id, "GENEHMIGT", null,
                "Urlaub von " + name + " genehmigt."));
            JButton nein = UIConstants.createButton("Ablehnen", "error",
                    UIConstants.DANGER, UIConstants.DANGER_HOVER);
            nein.setFont(UIConstants.FONT_SMALL);
            nein.addActionListener(e -> {
                if (SafeDialogs.confirm(this, "Urlaubsantrag von " + name + " ablehnen?", "Ablehnen"))
                    abwesenheitSetzen(id, "ABGELEHNT", null, "Urlaubsantrag abgelehnt.");
            });
            zeile.add(ja);
            zeile.add(nein);
            zeile.add(new JLabel(), "w 0!"); // Füller: gleiches Raster wie bei Krankmeldungen
        }
        return zeile;
    }

    /**
     * Changes an absence status in the background. On success it shows a toast and reloads the
     * hint list. On failure only the error message is shown.
     */
    private void abwesenheitSetzen(long id, String status, String an, String erfolg) {
        new SwingWorker<Void, Void>() {
            Exception fehler;
            protected Void doInBackground() {
                try { dbService.aendereAbwesenheit(id, status, an); }
                catch (Exception e) { fehler = e; }
                return null;
            }
            protected void done() {
                if (fehler != null) { ToastNotification.error(MitarbeiterGUI.this, fehler.getMessage()); return; }
                ToastNotification.success(MitarbeiterGUI.this, erfolg);
                ladeHinweise();
            }
        }.execute();
    }

    /** Lädt die Krankmeldung eines Mitarbeiters herunter, danach {@code danach}. */
    private void krankmeldungLaden(int nr, String datei, java.util.function.Consumer<File> danach) {
        new SwingWorker<File, Void>() {
            Exception fehler;
            protected File doInBackground() {
                try {
                    File f = DateiOeffnen.zielDatei(null, datei);
                    dbService.ladeMitarbeiterUnterlageHerunter(nr, datei, f);
                    return f;
                } catch (Exception e) { fehler = e; return null; }
            }
            protected void done() {
                if (fehler != null) {
                    ToastNotification.error(MitarbeiterGUI.this, "Krankmeldung konnte nicht geladen werden: " + fehler.getMessage());
                    return;
                }
                // Exceptions thrown by danach itself are swallowed here, so each consumer reports
                // its own failures, as the viewer callback does.
                try { danach.accept((File) get()); } catch (Exception ignored) {}
            }
        }.execute();
    }

    /** Formular: Krankmeldung per E-Mail an z.B. die Lohnbuchhaltung weiterleiten. */
    private void krankmeldungWeiterleiten(long id, int nr, String name, String datei) {
        javax.swing.JTextField an = UIConstants.createTextField("z.B. lohnbuero@firma.example (mehrere mit Komma)");
        EmailAuswahl.anhaengen(an);
        javax.swing.JTextField betreff = UIConstants.createTextField("");
        betreff.setText("Krankmeldung – " + name);
        String firma = com.elvato.MitarbeiterVerwaltung.service.SessionManager.getFirmenName();
        javax.swing.JTextArea text = new javax.swing.JTextArea(
            "Sehr geehrte Damen und Herren,\n\nhiermit senden wir Ihnen die Krankmeldung von "
            + name + ".\nDie Krankmeldung finden Sie im Anhang dieser E-Mail.\n\n"
            + "Mit freundlichen Grüßen\n" + (firma != null ? firma : ""), 9, 46);
        text.setLineWrap(true); text.setWrapStyleWord(true);
        text.setFont(UIConstants.FONT_BODY);

        JPanel p = new JPanel(new net.miginfocom.swing.MigLayout("wrap 1, insets 6, gapy 6", "[460!]"));
        p.add(UIConstants.createFieldLabel("An")); p.add(an, "growx, h 34!");
        p.add(UIConstants.createFieldLabel("Betreff")); p.add(betreff, "growx, h 34!");
        p.add(UIConstants.createFieldLabel("Text (die Krankmeldung wird als PDF angehängt)"));
        javax.swing.JScrollPane sp = new javax.swing.JScrollPane(text); p.add(sp, "growx, h 190!");
        if (javax.swing.JOptionPane.showConfirmDialog(this, p,
                "Krankmeldung weiterleiten – " + name, javax.swing.JOptionPane.OK_CANCEL_OPTION,
                javax.swing.JOptionPane.PLAIN_MESSAGE)
                != javax.swing.JOptionPane.OK_OPTION) return;
        String empfaenger = an.getText().trim();
        // Only the presence of "@" is checked, so comma-separated lists pass unchanged to
        // sendePDF.
        if (!empfaenger.contains("@")) {
            ToastNotification.warning(this, "Bitte eine E-Mail-Adresse eingeben."); return;
        }
        // The mail setup is checked before the download, so no file is fetched when sending cannot
        // happen.
        if (!com.elvato.MitarbeiterVerwaltung.service.MailKonfig.eingerichtet()) {
            ToastNotification.warning(this, "E-Mail-Versand ist noch nicht eingerichtet – unten links auf das Papierflieger-Symbol klicken."); return;
        }
        // Order: download the PDF, send it off the event thread, then mark the entry
        // WEITERGELEITET with the recipient. The status changes only after a successful send.
        krankmeldungLaden(nr, datei, f -> new SwingWorker<Boolean, Void>() {
            String fehler;
            protected Boolean doInBackground() {
                boolean ok = emailSender.sendePDF(empfaenger, betreff.getText().trim(),
                    text.getText(), f.getAbsolutePath());
                if (!ok) fehler = emailSender.getLastError();
                return ok;
            }
            @Override protected void done() {
                try {
                    if (get()) {
                        abwesenheitSetzen(id, "WEITERGELEITET", empfaenger, "Krankmeldung an " + empfaenger + " gesendet.");
                    } else {
                        ToastNotification.error(MitarbeiterGUI.this, "Senden fehlgeschlagen: " + (fehler != null ? fehler : "unbekannter Fehler"));
                    }
                } catch (Exception ignored) {}
            }
        }.execute());
    }

    private void updateDashboardStats() {
        // There is nothing to update until the dashboard panel has been built.
        if (pnlDashboard == null) return;
        try {
            DashboardStats stats = dbService.getDashboardStats();
            java.util.Set<String> autosImEinsatz = new java.util.HashSet<>();
            int schichten24h = 0;
            long streckeGesamt24h = 0;

            // Online-Mitarbeiter (laufende Schichten) + 24h beendete Schichten laden
            if (onlineFahrerModel != null) {
                // The table is emptied before loading. A failing query below leaves it empty or
                // partly filled for this refresh.
                onlineFahrerModel.setRowCount(0);

                // 1. Laufende Schichten (ONLINE)
                try {
                    java.util.ArrayList<com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter> onlineMA = dbService.ladeOnlineMitarbeiter();

                    // The map is rebuilt on every refresh. Drivers without a name are left out,
                    // and with duplicate names the later entry wins.
                    onlineFahrerNr.clear();
                    for (com.elvato.MitarbeiterVerwaltung.model.Mitarbeiter m : onlineMA) {
                        if (m.getName() != null) onlineFahrerNr.put(m.getName(), m.getMitarbeiterNummer());
                        String status = "ONLINE";
                        String name = m.getName() != null ? m.getName() : "-";
                        String plate = m.getAktuellesFahrzeug() != null ? m.getAktuellesFahrzeug() : "-";
                        if (m.getAktuellesFahrzeug() != null && !m.getAktuellesFahrzeug().isBlank()) {
                            // Plates are trimmed and upper-cased before counting, so the same
                            // plate in different case or with extra spaces counts once.
                            autosImEinsatz.add(m.getAktuellesFahrzeug().trim().toUpperCase());
                        }
                        String start = (m.getArbeitsbeginn() != null) ? formatIsoTime(m.getArbeitsbeginn()) : "-";
                        String end = "-";
                        String dauer = "-";
                        String km = "-";
                        // Live shifts use the same 8 columns as finished ones, with "-" for end,
                        // duration and km.
                        onlineFahrerModel.addRow(new Object[]{ status, name, plate, start, end, dauer, km, "-" });
                    }
                } catch (Exception ex) {
                    System.err.println("Online-Fahrer konnten nicht geladen werden: " + ex.getMessage());
                }

                // 2. Beendete Schichten der letzten 24h
                try {
                    List<Map<String, Object>> work24h = dbService.ladeRecentSchichten();
                    for (Map<String, Object> s : work24h) {
                        String status = "BEENDET";
                        String name = (String) s.getOrDefault("driverName", "-");
                        String plate = (String) s.getOrDefault("licensePlate", "-");
                        String start = formatIsoTime((String) s.get("startTime"));
                        String end = formatIsoTime((String) s.get("endTime"));
                        long durMin = (s.get("durationMinutes") instanceof Number)
                                ? ((Number) s.get("durationMinutes")).longValue() : 0;
                        // Minutes are split into hours and minutes, so 135 becomes "2h 15min".
                        // Zero or missing durations show "-".
                        String dauer = durMin > 0 ? (durMin / 60) + "h " + (durMin % 60) + "min" : "-";
                        String[] km = kmEndeUndStrecke(s);
                        onlineFahrerModel.addRow(new Object[]{ status, name, plate, start, end, dauer, km[0], km[1] });
                        schichten24h++;
                        // Distance counts only when both readings are numbers and the end is not
                        // below the start. For example, kmStand 1200 and kmEnde 1350 add 150.
                        if (s.get("kmEnde") instanceof Number e && s.get("kmStand") instanceof Number st
                                && e.longValue() >= st.longValue()) {
                            streckeGesamt24h += e.longValue() - st.longValue();
                        }
                    }
                } catch (Exception ex) {
                    System.err.println("24h Aktivitäten konnten nicht geladen werden: " + ex.getMessage());
                }
            }


            // Archiv beendeter Schichten aktualisieren
            if (recentSchichtenModel != null) {
                try {
                    // The filters stay null while the archive fields do not exist yet.
                    String kennzeichenFilter = archivKennzeichenFilter != null ? archivKennzeichenFilter.getText() : null;
                    String datumFilter = archivDatumFilter != null ? archivDatumFilter.getText() : null;
                    List<Map<String, Object>> archiv = dbService.ladeSchichtArchiv(kennzeichenFilter, datumFilter);
                    // The archive is cleared only after the query returns. If loading fails, the
                    // previous rows stay visible.
                    recentSchichtenModel.setRowCount(0);
                    for (Map<String, Object> s : archiv) {
                        String name = (String) s.getOrDefault("driverName", "-");
                        String plate = (String) s.getOrDefault("licensePlate", "-");
                        String start = formatIsoTime((String) s.get("startTime"));
                        String end = formatIsoTime((String) s.get("endTime"));
                        long durMin = (s.get("durationMinutes") instanceof Number)
                                ? ((Number) s.get("durationMinutes")).longValue() : 0;
                        String dauer = durMin > 0 ? (durMin / 60) + "h " + (durMin % 60) + "min" : "-";
                        String[] km = kmEndeUndStrecke(s);
                        Object chk = s.get("checkliste");
                        // An en dash marks a missing checklist, unlike the hyphen used in the
                        // other columns.
                        String check = chk == null ? "–" : String.valueOf(chk);
                        recentSchichtenModel.addRow(new Object[]{ name, plate, start, end, dauer, km[0], km[1], check });
                    }
                } catch (Exception ex) {
                    System.err.println("Schicht-Archiv konnte nicht geladen werden: " + ex.getMessage());
                }
            }

            // kpiFahrzeuge and kpiOnline are used below without their own null check. All three
            // cards must exist together.
            if (kpiMitarbeiter != null) {
                // German grouping, so 1234 is shown as "1.234".
                java.text.NumberFormat zahl = java.text.NumberFormat.getIntegerInstance(java.util.Locale.GERMANY);
                int aktive = stats.getActiveMitarbeiter();
                int autos = stats.getTotalAutos();
                int online = stats.getOnlineDrivers();
                String grau = String.format("#%06X", UIConstants.TEXT_HINT.getRGB() & 0xFFFFFF);

                // Mitarbeiter: aktive Mitarbeiter + Zuwachs der letzten 30 Tage + Standort-Aufschlüsselung.
                kpiMitarbeiter.setWert(zahl.format(aktive));
                // TreeMap keeps the locations in alphabetical order in the subtitle.
                java.util.Map<String, Integer> proOrt = new java.util.TreeMap<>();
                int neu30 = 0;
                // A hire date exactly 30 days ago still counts as new, because only dates strictly
                // before the limit are excluded.
                java.time.LocalDate grenze = java.time.LocalDate.now().minusDays(30);
                if (mitarbeiterListe != null) {
                    for (Mitarbeiter m : mitarbeiterListe) {
                        if (!m.isAktiv()) continue;
                        String ort = (m.getStandort() == null || m.getStandort().isBlank())
                            ? "Ohne Standort" : m.getStandort();
                        proOrt.merge(ort, 1, Integer::sum);
                        java.time.LocalDate ein = parseDatumFlexibel(m.getEinstellungsDatum());
                        if (ein != null && !ein.isBefore(grenze)) neu30++;
                    }
                }
                java.util.List<String> orte = new java.util.ArrayList<>();
                proOrt.forEach((o, n) -> orte.add(o + " " + n));
                String gruen = String.format("#%06X", UIConstants.SUCCESS.getRGB() & 0xFFFFFF);
                kpiMitarbeiter.setUnter("<html><nobr>"
                    + (neu30 > 0 ? "<font color='" + gruen + "'>+" + neu30 + " neu (30 Tage)</font> · " : "")
                    + "<font color='" + grau + "'>" + String.join(" · ", orte) + "</font></nobr></html>");

                // Fahrzeuge: Belegung (im Einsatz / frei).
                int einsatz = Math.min(autosImEinsatz.size(), autos);
                kpiFahrzeuge.setWert(zahl.format(autos));
                kpiFahrzeuge.setUnter(einsatz + " im Einsatz · " + Math.max(0, autos - einsatz) + " frei");
                kpiFahrzeuge.setAnteil(autos > 0 ? (double) einsatz / autos : 0);

                // Online: Anteil der aktiven Fahrer live im Dienst + beendete Schichten 24 h.
                kpiOnline.setWert(zahl.format(online));
                kpiOnline.setUnter("von " + aktive + " aktiven · " + schichten24h + " beendet (24 h)"
                    + (streckeGesamt24h > 0 ? " · " + zahl.format(streckeGesamt24h) + " km" : ""));
                // With no active employees the share is 0 instead of a division by zero.
                kpiOnline.setAnteil(aktive > 0 ? (double) online / aktive : 0);

                ladeMeldungKennzahl();
            }

            pnlDashboard.revalidate();
            pnlDashboard.repaint();
        } catch (Exception e) {
            System.err.println("Dashboard-Update fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Formatiert einen ISO-Zeitstempel als "dd.MM.yy HH:mm"; bei Fehlern gekürzter Rohwert, "-" wenn leer. */
    private String formatIsoTime(String iso) {
        if (iso == null || iso.isBlank()) return "-";
        try {
            // The first 19 characters cover "yyyy-MM-ddTHH:mm:ss". Fractional seconds and any zone
            // suffix are dropped without converting the time.
            String clean = iso.length() > 19 ? iso.substring(0, 19) : iso;
            java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(clean);
            return ldt.format(DT_FMT);
        } catch (Exception e) {
            // If parsing fails, the raw value is cut to 16 characters, roughly down to the
            // minutes.
            return iso.length() > 16 ? iso.substring(0, 16) : iso;
        }
    }

    /** Hilfsmethode: Erzeuge Stat-Card und speichere Referenz zum value label in statValueLabels */
    private JPanel createStatCardWithRef(String title, String val, Color color) {
        JPanel card = new JPanel();
        card = UIConstants.createStatCard(title, val, color);
        try {
            // This relies on the value label being the second child of the card. Any other layout
            // is logged, and the card is returned without being registered.
            JLabel valueLabel = (JLabel) card.getComponent(1); // second component is value label
            // Access to the shared list is serialized on the list itself.
            synchronized (statValueLabels) {
                statValueLabels.add(valueLabel);
            }
        } catch (Exception e) {
            System.err.println("Fehler beim Registrieren des Stat-Labels: " + e.getMessage());
        }
        return card;
    }

}
