/*
 * Runs the desktop client for a print shop: a splash screen checks that the server is reachable,
 * then the app moves to login or registration, then to a dashboard with tabs for incoming jobs,
 * history, feedback, profile and settings. After login, two single-thread schedulers run in the
 * background. One calls masterUpdateCycle every two seconds to fetch pending orders and stats, and
 * it starts printing the first order when nothing is printing and that order's printer is ready.
 * The other calls printerCycle to probe the configured printers and send heartbeats saying whether
 * the shop is open. Both share volatile fields such as printerSnapshot and isOnline, and they pass
 * every UI change to the FX thread through Platform.runLater. Network and file work run in javafx
 * Task objects on their own threads, and every screen change replaces the root of the single Scene
 * held in appScene.
 */
package com.lannonex;

import java.awt.Desktop;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.File;
import java.io.InputStream;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Keeps all UI references as fields because each tab is rebuilt whenever it is opened. Fields such
 * as activitiesTable, historyTable and the printer labels therefore point at the most recently
 * built nodes, and they stay null until that tab has been built once; the background cycles check
 * for null before using them.
 */
public class Main extends Application {

    private Stage primaryStage;
    private BorderPane rootLayout;
    private StackPane contentArea;
    /**
     * The one Scene for the whole app. showSplashScreen creates it the first time, and afterwards
     * every screen only swaps its root, so the window keeps its size and position across screens.
     */
    private Scene appScene; 
    private Scene mainScene; 
    
    // Dashboard Components
    private HBox statusBadge;
    private Label statusLabel;
    private FontIcon statusIcon;
    /**
     * The running fade animation while the badge shows printing. It is null whenever no pulse
     * runs, and updateStatusIndicator uses that to start at most one animation and to know when
     * there is one to stop.
     */
    private FadeTransition statusPulse; 
    
    private Button onlineToggle;
    private TableView<Order> activitiesTable;
    private TableView<Order> historyTable; 
    private TableView<Feedback> feedbackTable;
    
    // Stats Labels
    private Label lblOrdersToday, lblIncomeToday, lblTotalOrders, lblTotalIncome;
    private PieChart pieChart;

    /**
     * Runs masterUpdateCycle at a fixed rate of two seconds on a single thread, so a slow cycle
     * delays the next one instead of overlapping it. startPolling replaces it with a new executor
     * after it has been shut down.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Runs printerCycle with a fixed delay on one daemon thread. The ten-second gap is measured
     * from the end of the previous cycle, so a slow probe pushes the next probe back.
     */
    private ScheduledExecutorService heartbeatScheduler;
    /**
     * Set when a print job starts and cleared when it succeeds or fails. While it is set, no
     * second job is started and polling does not overwrite the Printing badge. Every read and
     * write happens inside FX-thread code (runLater bodies and Task handlers), which is why it is
     * not volatile.
     */
    private boolean isProcessing = false;
    /**
     * Orders whose print job failed since polling last started. Polling passes them over, so a
     * failing order is not downloaded and reported again on every cycle and does not hold up the
     * orders behind it. startPolling empties it, so they are tried again after the next login or
     * Switch Online. Used on the FX thread only, like isProcessing.
     */
    private final Set<Integer> failedOrderIds = new HashSet<>();
    /** True while a pending-orders fetch is running — stops poll cycles piling up. */
    private final AtomicBoolean orderFetchInFlight = new AtomicBoolean(false);
    /**
     * The owner's manual online switch from the top bar. When it is false, polling stops and
     * shopShouldBeOpen returns false. It is volatile because the heartbeat thread reads it.
     */
    private volatile boolean isOnline = true;
    /**
     * The latest printer reading. The heartbeat thread writes it and the FX thread reads it. It is
     * null until the first probe finishes, and canPrintNow treats that as "do not block printing".
     */
    private volatile PrinterMonitor.Snapshot printerSnapshot;
    /**
     * The open state the server last accepted. null forces the next printerCycle to send a
     * heartbeat whatever the state is.
     */
    private volatile Boolean lastReportedOnline;
    /**
     * The printer state code that the server last accepted. printerCycle compares it with the new
     * code to decide whether a change must be reported at once.
     */
    private volatile String lastReportedState;
    /**
     * Milliseconds timestamp of the last accepted heartbeat. Setting it to 0 makes the 30-second
     * check true on the next cycle.
     */
    private volatile long lastHeartbeatAt;
    /**
     * The longest gap between heartbeats when nothing changes. Cycles start at least ten seconds
     * apart, so a quiet shop re-confirms about every third cycle.
     */
    private static final long HEARTBEAT_EVERY_MS = 30_000;

    /** How often the printer is polled, in seconds. */
    private static final int PRINTER_CHECK_SECONDS = 10;
    
    // Printer status card labels
    private Label lblPrinterState;
    private Label lblPrinterInk;
    private Label lblPrinterPaper;
    private Label lblPrinterSpeed;
    /**
     * Free-text line under the four printer cards. It lists the current issues, the speed and
     * where that speed came from, and the queue size.
     */
    private Label lblPrinterDetail;

    /**
     * Every button made by createNavButton, including Collapse and Logout, so that toggleSidebar
     * can switch all of them to icon-only. showDashboardScreen clears it so buttons from an
     * earlier login do not pile up.
     */
    private List<Button> navButtons = new ArrayList<>();
    private boolean isSidebarCollapsed = false;
    /**
     * The highlighted sidebar button. setActiveButton restores its plain style before highlighting
     * the next one.
     */
    private Button activeButton;
    private TrayIcon trayIcon;

    /**
     * Classpath image used for the window icon, the splash logo, the alert icons and the tray
     * icon. Every use checks for a null stream and falls back or skips, so the app still runs if
     * the image is missing.
     */
    private static final String LOGO_PATH = "/mop_logo.png";

    /**
     * Sets process-wide options and then hands over to JavaFX. launch() blocks until the
     * application exits, so anything that must happen first has to come before it.
     */
    public static void main(String[] args) {
        // Tells the Java network stack to prefer IPv4 addresses. It is set before launch so that
        // it is already in place when any network call is made.
        System.setProperty("java.net.preferIPv4Stack", "true");
        PrinterCatalog.enableNativePolling();
        launch(args);
    }

    /**
     * Installs the session-expiry handler, sets the window icon, enables the tray and shows the
     * splash screen, which leads on to login once the server answers.
     */
    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        // The handler's work is wrapped in runLater so the UI changes run on the FX thread
        // whichever thread triggers expiry. Both schedulers are stopped first so that no poll
        // keeps calling the server without a session.
        SessionManager.getInstance().setSessionExpiredHandler(() -> Platform.runLater(() -> {
            stopPolling();
            showLoginScreen();
            showAlert(Alert.AlertType.WARNING,
                    "Signed out",
                    "Your session expired or was ended from another device. Please sign in again.");
        }));
        primaryStage.setTitle("MOP - Stationery Manager");

        try {
            // A missing or unreadable icon is ignored; the window simply keeps the default icon.
            InputStream iconStream = getClass().getResourceAsStream(LOGO_PATH);
            if (iconStream != null) primaryStage.getIcons().add(new Image(iconStream));
        } catch (Exception e) {}

        // Keeps the JavaFX runtime alive after the window is closed, so the background polling
        // continues and the tray's Open item can show the stage again. The tray's Exit item is
        // what calls Platform.exit and System.exit.
        Platform.setImplicitExit(false);
        // Without a tray icon nothing could show the window again or end the app, so closing it
        // then ends the app as the tray's Exit does.
        primaryStage.setOnCloseRequest(e -> {
            if (trayIcon == null) exitApp();
        });
        // The AWT tray classes are set up on the Swing event thread, not on the FX thread.
        SwingUtilities.invokeLater(this::setupSystemTray);

        showSplashScreen();
    }

    // --- SPLASH SCREEN ---
    private void showSplashScreen() {
        StackPane backdrop = new StackPane();
        backdrop.setStyle("-fx-background-color: linear-gradient(to bottom right, #0f172a, #1e293b, #334155);");

        VBox card = new VBox(16);
        card.setAlignment(Pos.CENTER);
        card.setMaxWidth(360);
        card.setMaxHeight(320);
        card.setStyle(
                "-fx-background-color: rgba(255,255,255,0.98);" +
                "-fx-background-radius: 20;" +
                "-fx-padding: 42 36 30 36;" +
                "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.35), 30, 0, 0, 12);"
        );

        try {
            InputStream logoStream = getClass().getResourceAsStream(LOGO_PATH);
            if (logoStream != null) {
                ImageView logoView = new ImageView(new Image(logoStream));
                logoView.setFitHeight(82);
                logoView.setFitWidth(220);
                logoView.setPreserveRatio(true);
                card.getChildren().add(logoView);
            } else {
                Text t = new Text("MOP STATIONERY");
                t.setFont(Font.font("Segoe UI", FontWeight.BOLD, 28));
                t.setFill(Color.web("#1f2937"));
                card.getChildren().add(t);
            }
        } catch (Exception ignored) {}

        Text tagline = new Text("Smart Printing, Simplified.");
        tagline.setFont(Font.font("Segoe UI", FontWeight.NORMAL, 13));
        tagline.setFill(Color.web("#6b7280"));

        ProgressBar loader = new ProgressBar();
        loader.setPrefWidth(260);
        loader.setStyle("-fx-accent: #2563eb;");

        Label statusLbl = new Label("Connecting...");
        statusLbl.setFont(Font.font("Segoe UI", 13));
        statusLbl.setTextFill(Color.web("#374151"));

        Button retryBtn = new Button("Retry");
        retryBtn.setVisible(false);
        retryBtn.setStyle(getButtonStyle("red"));

        VBox statusBox = new VBox(10, loader, statusLbl, retryBtn);
        statusBox.setAlignment(Pos.CENTER);

        Label versionLbl = new Label("Version " + Config.APP_VERSION);
        versionLbl.setFont(Font.font("Segoe UI", 10));
        versionLbl.setTextFill(Color.web("#9ca3af"));

        card.getChildren().addAll(tagline, statusBox, versionLbl);
        backdrop.getChildren().add(card);

        // The first call creates the scene and shows the stage. Later calls, for example a return
        // to the splash screen, reuse the existing scene by swapping its root.
        if (appScene == null) {
            appScene = new Scene(backdrop, 1280, 850);
            applyTheme(appScene);
            primaryStage.setScene(appScene);
            primaryStage.show();
            primaryStage.centerOnScreen();
        } else {
            appScene.setRoot(backdrop);
            applyTheme(appScene);
        }

        // The card starts transparent so the fade runs from 0 to 1 over 450 ms instead of flashing
        // in at full opacity.
        card.setOpacity(0);
        FadeTransition ft = new FadeTransition(Duration.millis(450), card);
        ft.setFromValue(0);
        ft.setToValue(1.0);
        ft.play();

        // Wrapped in a Runnable so that the Retry button can rerun the same check. Every run
        // builds a fresh Task because a javafx Task can be run only once.
        Runnable probe = () -> {
            Task<Boolean> connectionTask = new Task<>() {
                @Override
                protected Boolean call() {
                    return APIManager.canReachServer();
                }
            };
            connectionTask.setOnSucceeded(e -> {
                // A false result and a thrown exception end in the same state: the loader is
                // hidden and the red message and Retry button are shown.
                if (Boolean.TRUE.equals(connectionTask.getValue())) {
                    statusLbl.setText("Connected! Launching...");
                    // A 0.2-second pause keeps "Connected! Launching..." on screen briefly before
                    // the login screen replaces it.
                    PauseTransition pause = new PauseTransition(Duration.seconds(0.2));
                    pause.setOnFinished(ev -> showLoginScreen());
                    pause.play();
                } else {
                    loader.setVisible(false);
                    statusLbl.setText("Could not reach MOP. Check internet and try again.");
                    statusLbl.setTextFill(Color.RED);
                    retryBtn.setVisible(true);
                }
            });
            connectionTask.setOnFailed(e -> {
                loader.setVisible(false);
                statusLbl.setText("Could not reach MOP. Check internet and try again.");
                statusLbl.setTextFill(Color.RED);
                retryBtn.setVisible(true);
            });
            // The reachability check runs on its own named thread so the splash animation keeps
            // running while it waits.
            new Thread(connectionTask, "mop-net-check").start();
        };

        // Puts the loading UI back to its starting look before probing again, so a second failure
        // shows the same red message freshly.
        retryBtn.setOnAction(e -> {
            loader.setVisible(true);
            retryBtn.setVisible(false);
            statusLbl.setText("Connecting...");
            statusLbl.setTextFill(Color.web("#374151"));
            probe.run();
        });

        probe.run();
    }

    /**
     * Shows the login form. A successful login builds the dashboard, which starts both background
     * schedulers.
     */
    private void showLoginScreen() {
        primaryStage.setTitle("MOP - Login");
        VBox loginLayout = new VBox();
        loginLayout.setAlignment(Pos.CENTER);
        loginLayout.setStyle("-fx-background-color: linear-gradient(to bottom right, #f3f4f6, #d1d5db);");

        VBox card = new VBox(20);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.15), 20, 0, 0, 5); -fx-padding: 40;");
        card.setMaxWidth(380);
        card.setAlignment(Pos.CENTER);

        Text title = new Text("Stationery Portal");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 24));
        title.setFill(Color.web("#1f2937"));

        TextField emailField = new TextField();
        emailField.setPromptText("Email Address");
        emailField.setStyle("-fx-padding: 12; -fx-background-radius: 8; -fx-border-color: #e5e7eb; -fx-border-radius: 8;");

        PasswordField passField = new PasswordField();
        passField.setPromptText("Password");
        passField.setStyle("-fx-padding: 12; -fx-background-radius: 8; -fx-border-color: #e5e7eb; -fx-border-radius: 8;");
        Node passRow = passwordFieldWithToggle(passField);

        Button loginBtn = new Button("Login");
        loginBtn.setStyle(getButtonStyle("blue"));
        loginBtn.setPrefWidth(300);

        Hyperlink registerLink = new Hyperlink("Register New Account");
        registerLink.setOnAction(e -> showRegistrationScreen());

        card.getChildren().addAll(title, emailField, passRow, loginBtn, registerLink);
        loginLayout.getChildren().add(card);

        loginBtn.setOnAction(e -> {
            // The email is trimmed but the password is not, so leading or trailing spaces typed in
            // the password are sent as part of it.
            String email = emailField.getText().trim();
            String pass = passField.getText();
            if (email.isEmpty() || pass.isEmpty()) {
                showAlert(Alert.AlertType.WARNING, "Missing Fields", "Please enter email and password.");
                return;
            }
            // Disabling the button stops a second click from starting another login request while
            // the first is still running.
            loginBtn.setDisable(true);
            loginBtn.setText("Signing in…");
            Task<String> loginTask = new Task<>() {
                @Override
                protected String call() {
                    return APIManager.login(email, pass);
                }
            };
            loginTask.setOnSucceeded(ev -> {
                loginBtn.setDisable(false);
                loginBtn.setText("Login");
                String result = loginTask.getValue();
                // Only the exact string SUCCESS counts as a login. Any other string is shown as
                // the error text, and null or blank falls back to a generic message.
                if ("SUCCESS".equals(result)) {
                    showDashboardScreen();
                } else {
                    showAlert(Alert.AlertType.ERROR, "Login Failed",
                            result != null && !result.isBlank() ? result : "Invalid email or password.");
                }
            });
            // Reached only when APIManager.login throws. The button is re-enabled the same way as
            // on the success path.
            loginTask.setOnFailed(ev -> {
                loginBtn.setDisable(false);
                loginBtn.setText("Login");
                showAlert(Alert.AlertType.ERROR, "Connection Error", "Could not reach server. Check your connection.");
            });
            new Thread(loginTask).start();
        });

        // The theme is reapplied on every root swap, so a theme saved in the configuration takes
        // effect on the next screen change.
        appScene.setRoot(loginLayout);
        applyTheme(appScene);
    }

    /**
     * Shows the account form. It loads regions at once and loads universities for whichever region
     * is picked; the university choice is optional.
     */
    private void showRegistrationScreen() {
        primaryStage.setTitle("MOP - Register");
        VBox layout = new VBox();
        layout.setAlignment(Pos.CENTER);
        layout.setStyle("-fx-background-color: linear-gradient(to bottom right, #f3f4f6, #d1d5db);");

        VBox card = new VBox(14);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-padding: 40; -fx-effect: dropshadow(three-pass-box,rgba(0,0,0,0.15),20,0,0,5);");
        card.setMaxWidth(420);
        card.setAlignment(Pos.CENTER);

        Text title = new Text("Create Account");
        title.setFont(Font.font("Segoe UI", FontWeight.BOLD, 24));
        title.setFill(Color.web("#1f2937"));

        String inputStyle = "-fx-padding: 12; -fx-background-radius: 8; -fx-border-color: #e5e7eb; -fx-border-radius: 8; -fx-font-size: 13;";
        TextField nameField = new TextField();
        nameField.setPromptText("Stationery Name");
        nameField.setStyle(inputStyle);

        TextField emailField = new TextField();
        emailField.setPromptText("Email Address");
        emailField.setStyle(inputStyle);

        PasswordField passField = new PasswordField();
        passField.setPromptText("Password");
        passField.setStyle(inputStyle);
        Node passRow = passwordFieldWithToggle(passField);

        // Stays disabled until the region list loads. It also stays disabled if the list comes
        // back empty, so the prompt text explains why.
        ComboBox<IdNameItem> regionCombo = new ComboBox<>();
        regionCombo.setPromptText("Loading regions…");
        regionCombo.setMaxWidth(Double.MAX_VALUE);
        regionCombo.setStyle(inputStyle);
        regionCombo.setDisable(true);

        // Enabled only after a region is picked and that region's universities have finished
        // loading, whether they loaded or failed.
        ComboBox<IdNameItem> universityCombo = new ComboBox<>();
        universityCombo.setPromptText("Select Region first");
        universityCombo.setMaxWidth(Double.MAX_VALUE);
        universityCombo.setStyle(inputStyle);
        universityCombo.setDisable(true);

        Label statusLbl = new Label();
        statusLbl.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11;");

        Button regBtn = new Button("Register");
        regBtn.setStyle(getButtonStyle("green"));
        regBtn.setPrefWidth(340);
        // Disabled while regions load and re-enabled in both the success and failure handlers.
        // Registration can therefore go ahead even when no region list is available.
        regBtn.setDisable(true);

        Hyperlink backLink = new Hyperlink("← Back to Login");
        backLink.setOnAction(e -> showLoginScreen());

        card.getChildren().addAll(title, nameField, emailField, passRow,
                new Label("Location"), regionCombo, universityCombo, statusLbl, regBtn, backLink);
        layout.getChildren().add(card);

        statusLbl.setText("Loading regions…");
        Task<ObservableList<IdNameItem>> loadRegions = new Task<>() {
            @Override
            protected ObservableList<IdNameItem> call() {
                return APIManager.fetchRegions();
            }
        };
        // An empty list leaves the region combo disabled and shows the error in red. regBtn is
        // still enabled below.
        loadRegions.setOnSucceeded(ev -> {
            regionCombo.setItems(loadRegions.getValue());
            if (loadRegions.getValue().isEmpty()) {
                regionCombo.setPromptText("No regions found");
                statusLbl.setText("Could not load regions — check server connection.");
                statusLbl.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 11;");
            } else {
                regionCombo.setPromptText("Select Region");
                regionCombo.setDisable(false);
                statusLbl.setText("");
            }
            regBtn.setDisable(false);
        });
        loadRegions.setOnFailed(ev -> {
            regionCombo.setPromptText("Failed to load regions");
            statusLbl.setText("Network error loading regions.");
            statusLbl.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 11;");
            regBtn.setDisable(false);
        });
        new Thread(loadRegions).start();

        // Picking a region clears any earlier university choice before the new list loads, so an
        // old university cannot be sent with a new region.
        regionCombo.setOnAction(e -> {
            IdNameItem region = regionCombo.getSelectionModel().getSelectedItem();
            universityCombo.getItems().clear();
            universityCombo.setValue(null);
            // Fires with no selection when the items change, for example when the region list is
            // set; in that case there is nothing to load.
            if (region == null) return;
            universityCombo.setPromptText("Loading universities…");
            universityCombo.setDisable(true);
            Task<ObservableList<IdNameItem>> loadUnis = new Task<>() {
                @Override
                protected ObservableList<IdNameItem> call() {
                    return APIManager.fetchUniversities(region.getId());
                }
            };
            loadUnis.setOnSucceeded(ev -> {
                universityCombo.setItems(loadUnis.getValue());
                universityCombo.setPromptText(loadUnis.getValue().isEmpty()
                        ? "No universities found" : "Select University");
                universityCombo.setDisable(false);
            });
            loadUnis.setOnFailed(ev -> {
                universityCombo.setPromptText("Failed to load universities");
                universityCombo.setDisable(false);
            });
            new Thread(loadUnis).start();
        });

        regBtn.setOnAction(e -> {
            String name = nameField.getText().trim();
            String email = emailField.getText().trim();
            String pass = passField.getText();
            if (name.isEmpty() || email.isEmpty() || pass.isEmpty()) {
                showAlert(Alert.AlertType.WARNING, "Missing Fields", "Please fill in Name, Email and Password.");
                return;
            }
            // 0 is sent when no university is chosen. For example, registering with only name,
            // email and password sends university id 0.
            int universityId = 0;
            IdNameItem uni = universityCombo.getSelectionModel().getSelectedItem();
            if (uni != null) universityId = uni.getId();
            final int finalUniId = universityId;

            regBtn.setDisable(true);
            regBtn.setText("Registering…");
            statusLbl.setText("Please wait…");
            statusLbl.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 11;");

            Task<String> regTask = new Task<>() {
                @Override
                protected String call() {
                    return APIManager.register(name, email, pass, finalUniId);
                }
            };
            regTask.setOnSucceeded(ev -> {
                regBtn.setDisable(false);
                regBtn.setText("Register");
                String res = regTask.getValue();
                // On success the user is sent back to login, because the account waits for admin
                // approval before it can sign in.
                if ("SUCCESS".equals(res)) {
                    showAlert(Alert.AlertType.INFORMATION, "Success",
                            "Account created!\nPlease wait for admin approval, then login.");
                    showLoginScreen();
                } else {
                    // The server's reply text is shown both in the status label under the form and
                    // in an error dialog.
                    statusLbl.setText(res);
                    statusLbl.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 11;");
                    showAlert(Alert.AlertType.ERROR, "Registration Failed", res);
                }
            });
            regTask.setOnFailed(ev -> {
                regBtn.setDisable(false);
                regBtn.setText("Register");
                statusLbl.setText("Network error. Try again.");
                statusLbl.setStyle("-fx-text-fill: #ef4444; -fx-font-size: 11;");
            });
            new Thread(regTask).start();
        });

        appScene.setRoot(layout);
        applyTheme(appScene);
    }

    /**
     * Builds the sidebar, top bar and content area, opens the Dashboard tab, and then starts
     * polling and the heartbeat. It runs again after every login and builds a new layout each
     * time.
     */
    private void showDashboardScreen() {
        primaryStage.setTitle("MOP Dashboard - " + SessionManager.getInstance().getStationeryName());
        // Each login opens the shop, as the badge and switch built below show, even when the owner
        // switched offline before logging out.
        isOnline = true;

        rootLayout = new BorderPane();
        rootLayout.setStyle("-fx-background-color: #f3f4f6;");

        VBox sidebar = new VBox();
        sidebar.setPadding(new Insets(20, 10, 20, 10));
        sidebar.setStyle("-fx-background-color: #111827;");
        sidebar.setMinWidth(80);
        sidebar.setPrefWidth(240);

        // Cleared before the new buttons are created so toggleSidebar does not also act on buttons
        // left from an earlier login.
        navButtons.clear();
        Button dashBtn = createNavButton("Dashboard", FontAwesomeSolid.TACHOMETER_ALT);
        Button histBtn = createNavButton("History & Reports", FontAwesomeSolid.HISTORY);
        Button feedBtn = createNavButton("Feedback", FontAwesomeSolid.COMMENT_DOTS);
        Button profBtn = createNavButton("Profile", FontAwesomeSolid.USER_EDIT);
        Button settBtn = createNavButton("Settings", FontAwesomeSolid.COG);
        Button logoutBtn = createNavButton("Logout", FontAwesomeSolid.SIGN_OUT_ALT);
        // Gives the logout button its own red style on top of the plain nav style. setActiveButton
        // is never called with it, so this style stays.
        logoutBtn.setStyle("-fx-background-color: rgba(239, 68, 68, 0.1); -fx-text-fill: #ef4444; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 12 15; -fx-alignment: CENTER-LEFT;");

        VBox navBox = new VBox(8, dashBtn, histBtn, feedBtn, profBtn, settBtn);
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        // Built with createNavButton so that it is added to navButtons and also shrinks to its
        // icon when the sidebar collapses.
        Button collapseBtn = createNavButton("Collapse", FontAwesomeSolid.ARROW_LEFT);

        sidebar.getChildren().addAll(navBox, spacer, collapseBtn, logoutBtn);
        rootLayout.setLeft(sidebar);

        contentArea = new StackPane();
        contentArea.setPadding(new Insets(30));
        rootLayout.setCenter(contentArea);

        BorderPane topBar = new BorderPane();
        topBar.setPadding(new Insets(15, 30, 15, 30));
        topBar.setStyle("-fx-background-color: white; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.05), 10, 0, 0, 2);");

        statusIcon = FontIcon.of(FontAwesomeSolid.WIFI);
        statusIcon.setIconSize(12);
        statusIcon.setIconColor(Color.WHITE);

        statusLabel = new Label(" Online");
        statusLabel.setTextFill(Color.WHITE);
        statusLabel.setFont(Font.font("System", FontWeight.BOLD, 12));

        statusBadge = new HBox(8, statusIcon, statusLabel);
        statusBadge.setAlignment(Pos.CENTER);
        statusBadge.setPadding(new Insets(5, 12, 5, 12));
        statusBadge.setStyle("-fx-background-color: #10b981; -fx-background-radius: 20;");

        onlineToggle = new Button("Switch Offline");
        onlineToggle.setGraphic(FontIcon.of(FontAwesomeSolid.POWER_OFF));
        onlineToggle.setStyle("-fx-background-color: white; -fx-border-color: #d1d5db; -fx-border-radius: 20; -fx-cursor: hand;");
        // Going offline stops both schedulers and tells the server on a background thread. Going
        // online restarts them; startPolling and startHeartbeat return early while an executor is
        // still running, so they never run two at once. A restarted heartbeat resets its
        // last-reported values, so the server hears the new state right away.
        onlineToggle.setOnAction(e -> {
            isOnline = !isOnline;
            updateStatusIndicator(isOnline ? "ONLINE" : "MANUAL_OFFLINE");
            onlineToggle.setText(isOnline ? "Switch Offline" : "Switch Online");
            if (isOnline) {
                startPolling();
                startHeartbeat();
            } else {
                stopPolling();
                new Thread(APIManager::setOffline).start();
            }
        });

        topBar.setLeft(statusBadge);
        topBar.setRight(onlineToggle);
        rootLayout.setTop(topBar);

        // Each click rebuilds its tab from scratch. That is why historyTable, feedbackTable and
        // the dashboard labels always refer to the tab built most recently.
        dashBtn.setOnAction(e -> { setContent(createDashboardTab()); setActiveButton(dashBtn); });
        histBtn.setOnAction(e -> { setContent(createHistoryTab()); setActiveButton(histBtn); });
        feedBtn.setOnAction(e -> { setContent(createFeedbackTab()); setActiveButton(feedBtn); });
        profBtn.setOnAction(e -> { setContent(createProfileTab()); setActiveButton(profBtn); });
        settBtn.setOnAction(e -> { setContent(createSettingsTab()); setActiveButton(settBtn); });
        // Polling is stopped before logging out so no cycle calls the server after the session
        // ends.
        logoutBtn.setOnAction(e -> { stopPolling(); APIManager.logout(); showLoginScreen(); });
        collapseBtn.setOnAction(e -> toggleSidebar(sidebar, collapseBtn));

        setContent(createDashboardTab());
        setActiveButton(dashBtn);

        mainScene = appScene;
        appScene.setRoot(rootLayout);
        applyTheme(appScene);
        
        // Started after the dashboard tab exists, so the first cycle already finds its table, stat
        // labels and printer cards.
        startPolling();
        startHeartbeat();
    }

    /**
     * Replaces whatever tab was shown. The StackPane holds exactly one child at a time.
     */
    private void setContent(Node content) {
        contentArea.getChildren().clear();
        contentArea.getChildren().add(content);
    }

    // --- DASHBOARD GRID ---
    private Node createDashboardTab() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(20);
        
        // Welcome Header
        Label welcome = new Label("Overview");
        welcome.setFont(Font.font("Segoe UI", FontWeight.BOLD, 28));
        grid.add(welcome, 0, 0, 4, 1);

        // Stats Cards (Row 1)
        lblOrdersToday = new Label("0");
        lblIncomeToday = new Label("Tsh 0");
        lblTotalOrders = new Label("0");
        lblTotalIncome = new Label("Tsh 0");

        grid.add(createStatCard("Orders Today", lblOrdersToday, FontAwesomeSolid.SHOPPING_CART, "#3b82f6"), 0, 1);
        grid.add(createStatCard("Income Today", lblIncomeToday, FontAwesomeSolid.WALLET, "#10b981"), 1, 1);
        grid.add(createStatCard("Total Orders", lblTotalOrders, FontAwesomeSolid.HISTORY, "#6366f1"), 2, 1);
        grid.add(createStatCard("Total Revenue", lblTotalIncome, FontAwesomeSolid.CHART_LINE, "#f59e0b"), 3, 1);

        // Printer Status — a grid of cards: Printer · Ink/toner · Paper · Speed.
        // Each value is a Label that is updated live from the printer readings.
        lblPrinterState = new Label("Checking…");
        lblPrinterInk = new Label("…");
        lblPrinterPaper = new Label("…");
        lblPrinterSpeed = new Label("…");
        lblPrinterDetail = new Label("");
        lblPrinterDetail.setWrapText(true);
        lblPrinterDetail.setTextFill(Color.web("#4b5563"));

        Node stateCard = createStatCard("Printer", lblPrinterState,
                FontAwesomeSolid.PRINT, "#6366f1");
        Node inkCard = createStatCard("Ink / toner", lblPrinterInk,
                FontAwesomeSolid.TINT, "#ec4899");
        Node paperCard = createStatCard("Paper", lblPrinterPaper,
                FontAwesomeSolid.FILE_ALT, "#0ea5e9");
        Node speedCard = createStatCard("Printer speed", lblPrinterSpeed,
                FontAwesomeSolid.TACHOMETER_ALT, "#f59e0b");

        // Runs after createStatCard has set these labels to 22pt, so the printer cards end up at
        // 15pt with wrapping for longer headlines.
        for (Label l : new Label[]{lblPrinterState, lblPrinterInk, lblPrinterPaper, lblPrinterSpeed}) {
            l.setFont(Font.font("Segoe UI", FontWeight.BOLD, 15));
            l.setWrapText(true);
        }
        
        grid.add(stateCard, 0, 2);
        grid.add(inkCard, 1, 2);
        grid.add(paperCard, 2, 2);
        grid.add(speedCard, 3, 2);
        grid.add(lblPrinterDetail, 0, 3, 4, 1);
        // Paint the cards if we already have a reading
        if (printerSnapshot != null) refreshPrinterCards(printerSnapshot);
        
        // Split View: Queue + Chart
        activitiesTable = new TableView<>();
        // false leaves out the Preview column that the history table gets.
        setupOrderTable(activitiesTable, false);
        VBox tableCard = createCardContainer("Incoming Print Jobs", activitiesTable);
        VBox.setVgrow(activitiesTable, Priority.ALWAYS);

        VBox pickupCard = createCardContainer("Customer pickup", createPickupBar());
        
        pieChart = new PieChart();
        pieChart.setLegendVisible(false);
        VBox chartCard = createCardContainer("Print Usage", pieChart);
        
        HBox center = new HBox(20, tableCard, chartCard);
        HBox.setHgrow(tableCard, Priority.ALWAYS);
        center.setPrefHeight(400);
        
        grid.add(pickupCard, 0, 4, 4, 1);
        grid.add(center, 0, 5, 4, 1);

        // Runs one cycle at once, off the FX thread, so the new table and stats fill without
        // waiting for the next tick. If a scheduled cycle is already fetching, the in-flight guard
        // makes this call return immediately.
        new Thread(this::masterUpdateCycle).start();
        return grid;
    }

    // --- REPORTS & SEARCH ---
    private Node createHistoryTab() {
        historyTable = new TableView<>();
        setupOrderTable(historyTable, true);
        VBox.setVgrow(historyTable, Priority.ALWAYS);

        // 1. Search Bar
        TextField searchField = new TextField();
        searchField.setPromptText("Search history...");
        searchField.setStyle("-fx-padding: 10; -fx-background-radius: 8; -fx-border-color: #d1d5db;");

        // 2. Report Controls
        DatePicker startDate = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DatePicker endDate = new DatePicker(LocalDate.now());
        Button reportBtn = new Button("Generate Report");
        reportBtn.setGraphic(FontIcon.of(FontAwesomeSolid.FILE_PDF));
        reportBtn.setStyle(getButtonStyle("blue"));
        reportBtn.setOnAction(e -> generatePDFReport(startDate.getValue(), endDate.getValue()));

        // The empty Region at index 1 is set to grow, which pushes the date controls and the
        // report button to the right edge.
        HBox controls = new HBox(10, searchField, new Region(), new Label("From:"), startDate, new Label("To:"), endDate, reportBtn);
        HBox.setHgrow(controls.getChildren().get(1), Priority.ALWAYS);
        controls.setAlignment(Pos.CENTER_LEFT);

        // --- SEARCH LOGIC ---
        searchField.setOnKeyReleased(e -> {
            String query = searchField.getText();
            Task<ObservableList<Order>> task = new Task<>() {
                @Override
                protected ObservableList<Order> call() {
                    // The History tab reads from "fetch_history"
                    return APIManager.fetchOrders("fetch_history", query);
                }
            };
            // A reply for a query that the field no longer holds came too late and is dropped.
            task.setOnSucceeded(ev -> { if (query.equals(searchField.getText())) historyTable.setItems(task.getValue()); });
            new Thread(task).start();
        });
        
        // Fires the handler by hand with a null event to load all history. The handler never reads
        // its event, so null is acceptable here.
        searchField.getOnKeyReleased().handle(null); // Initial Load

        return createCardContainer("Order History & Reports",
                new VBox(15, createPickupBar(), controls, historyTable));
    }

    /** Confirms that the customer took their documents, using the pickup code the
     *  customer was given. Pressing Enter in the code field submits as well. */
    private Node createPickupBar() {
        TextField codeField = new TextField();
        codeField.setPromptText("MOP-XXXXXXXX");
        codeField.setPrefWidth(220);

        Button confirmBtn = new Button("Mark picked up");
        confirmBtn.setGraphic(FontIcon.of(FontAwesomeSolid.CHECK));
        confirmBtn.setStyle(getButtonStyle("blue"));

        Label hint = new Label("Ask the customer to open their pickup ticket, then type the "
                + "code here.");
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 12px;");

        Label result = new Label();
        result.setWrapText(true);

        Runnable submit = () -> {
            // The code is sent exactly as typed, without trimming.
            String code = codeField.getText();
            confirmBtn.setDisable(true);
            result.setText("Checking…");
            result.setStyle("-fx-text-fill: #6b7280;");

            Task<String> task = new Task<String>() {
                @Override protected String call() { return APIManager.confirmPickup(code); }
            };
            task.setOnSucceeded(ev -> {
                String msg = task.getValue();
                // Success is judged from the reply text. It is ok when the reply contains "picked
                // up" or starts with "already", ignoring case: "Already collected" shows green,
                // while any other text or a null reply shows red.
                boolean ok = msg != null && (msg.toLowerCase().contains("picked up")
                        || msg.toLowerCase().startsWith("already"));
                result.setText(msg);
                result.setStyle("-fx-text-fill: "
                        + (ok ? "#059669" : "#dc2626") + "; -fx-font-weight: bold;");
                confirmBtn.setDisable(false);

                // Only a successful pickup clears the field and reloads history, so that the
                // pickup column there shows the new status.
                if (ok) {
                    codeField.clear();
                    refreshHistoryTable();
                }
            });
            // Reached when confirmPickup throws. The button is re-enabled as on the success path
            // so the owner can try again.
            task.setOnFailed(ev -> {
                result.setText("Could not confirm pickup.");
                result.setStyle("-fx-text-fill: #dc2626;");
                confirmBtn.setDisable(false);
            });
            new Thread(task, "mop-pickup").start();
        };

        confirmBtn.setOnAction(e -> submit.run());
        codeField.setOnAction(e -> submit.run());

        HBox row = new HBox(10, new Label("Pickup code:"), codeField, confirmBtn);
        row.setAlignment(Pos.CENTER_LEFT);

        return new VBox(8, hint, row, result);
    }

    /**
     * Reloads the history tab's table after a pickup. It returns early if that tab was never
     * opened, and it fetches with an empty search, so any search filter in the table is dropped.
     */
    private void refreshHistoryTable() {
        if (historyTable == null) return;
        Task<ObservableList<Order>> task = new Task<ObservableList<Order>>() {
            @Override protected ObservableList<Order> call() {
                return APIManager.fetchOrders("fetch_history", "");
            }
        };
        task.setOnSucceeded(ev -> historyTable.setItems(task.getValue()));
        new Thread(task, "mop-history").start();
    }

    /**
     * Builds a three-column review table and fills it from a background fetch. The rating column
     * draws stars instead of a number.
     */
    private Node createFeedbackTab() {
        feedbackTable = new TableView<>();
        VBox.setVgrow(feedbackTable, Priority.ALWAYS);

        TableColumn<Feedback, String> userCol = new TableColumn<>("Customer");
        userCol.setCellValueFactory(new PropertyValueFactory<>("userName"));

        // Star rating display (read only)
        TableColumn<Feedback, Integer> rateCol = new TableColumn<>("Rating");
        rateCol.setCellValueFactory(new PropertyValueFactory<>("rating"));
        // Draws five stars and colours the first r of them. Rating 3 gives three gold and two grey
        // stars; a rating above 5 fills all five, and one below 1 fills none.
        rateCol.setCellFactory(c -> new TableCell<Feedback, Integer>() {
            @Override protected void updateItem(Integer r, boolean e) {
                super.updateItem(r, e);
                // Cells are reused while scrolling, so an empty cell must drop any stars left from
                // an earlier row.
                if (e || r == null) { setGraphic(null); return; }
                HBox stars = new HBox(2);
                for (int i = 1; i <= 5; i++) {
                    FontIcon s = FontIcon.of(FontAwesomeSolid.STAR);
                    s.setIconSize(14);
                    s.setIconColor(i <= r ? Color.web("#f59e0b") : Color.web("#d1d5db"));
                    stars.getChildren().add(s);
                }
                setGraphic(stars);
            }
        });

        TableColumn<Feedback, String> comCol = new TableColumn<>("Comment");
        comCol.setCellValueFactory(new PropertyValueFactory<>("comment"));
        
        // Constrained resizing splits the table width among these three columns, so no empty
        // filler column appears.
        feedbackTable.getColumns().addAll(userCol, rateCol, comCol);
        feedbackTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        Task<ObservableList<Feedback>> task = new Task<>() {
            @Override protected ObservableList<Feedback> call() { return APIManager.fetchFeedback(); }
        };
        task.setOnSucceeded(e -> feedbackTable.setItems(task.getValue()));
        new Thread(task).start();

        return createCardContainer("Customer Reviews", feedbackTable);
    }

    /**
     * Loads the profile in the background into editable fields. Saving prices and services,
     * changing the email and changing the password are three separate actions, and the last two
     * ask for the current password first.
     */
    private Node createProfileTab() {
        GridPane grid = new GridPane();
        grid.setHgap(20); grid.setVgap(20);
        grid.setStyle("-fx-padding: 20;");

        TextField nameField = new TextField();
        TextField emailField = new TextField();
        
        // Pricing Fields
        TextField priceBwField = new TextField();
        TextField priceColorField = new TextField();
        
        // Services Fields
        CheckBox bindingCheck = new CheckBox("Provides Binding");
        TextField bindingPriceField = new TextField();
        bindingPriceField.setPromptText("Binding price (Tsh)");

        CheckBox laminationCheck = new CheckBox("Provides Lamination");
        TextField laminationPriceField = new TextField();
        laminationPriceField.setPromptText("Lamination price (Tsh)");

        Label feeNote = new Label();
        ComboBox<String> feePayerBox = new ComboBox<>();
        feePayerBox.getItems().addAll(
                "Students pay (price goes up)",
                "This shop pays (price stays)");
        Label feePayerLabel = new Label("Who pays platform fee:");
        // The fee note and the payer chooser stay hidden until the profile loads. The chooser
        // appears only if the server allows the owner to choose.
        feeNote.setVisible(false);
        feePayerLabel.setVisible(false);
        feePayerBox.setVisible(false);

        // Fetch Data
        Task<StationeryProfile> task = new Task<>() {
            @Override protected StationeryProfile call() { return APIManager.getProfile(); }
        };
        task.setOnSucceeded(e -> {
            StationeryProfile p = task.getValue();
            if (p != null) {
                nameField.setText(p.getName());
                emailField.setText(p.getEmail());
                priceBwField.setText(String.valueOf(p.getPriceBw()));
                priceColorField.setText(String.valueOf(p.getPriceColor()));
                
                bindingCheck.setSelected(p.isProvidesBinding());
                // A price is filled in only when it is above zero, so a 0 leaves the prompt text
                // showing and saves back as 0.
                if(p.getBindingPrice() > 0) bindingPriceField.setText(String.valueOf(p.getBindingPrice()));
                
                laminationCheck.setSelected(p.isProvidesLamination());
                if(p.getLaminationPrice() > 0) laminationPriceField.setText(String.valueOf(p.getLaminationPrice()));

                feeNote.setText("Platform fee: " + p.getPlatformFeePercent() + "%");
                feeNote.setVisible(true);
                if (p.isOwnerCanChoose()) {
                    feePayerLabel.setVisible(true);
                    feePayerBox.setVisible(true);
                    // "student" selects index 0. Any other payer value selects the shop option.
                    feePayerBox.getSelectionModel().select(
                            "student".equals(p.getPlatformFeePayer()) ? 0 : 1);
                }
            }
        });
        new Thread(task).start();

        grid.add(new Label("Shop Name:"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("Owner Email:"), 0, 1); 
        HBox emailBox = new HBox(10, emailField);
        Button updateEmailBtn = new Button("Change");
        updateEmailBtn.setStyle(getButtonStyle("blue"));
        // Cancelling or submitting an empty password dialog aborts before any request is made. The
        // email that is sent is whatever is in the field at that moment.
        updateEmailBtn.setOnAction(ev -> {
            String pw = askCurrentPassword("Change email");
            if (pw == null) return;
            String email = emailField.getText();
            // Sent off the FX thread, so a slow server does not freeze the window; showAlert may be
            // called from any thread.
            new Thread(() -> {
                String res = APIManager.updateEmail(email, pw);
                if (res.equals("SUCCESS")) {
                    showAlert(Alert.AlertType.INFORMATION, "Success", "Email/Username updated successfully.");
                } else {
                    showAlert(Alert.AlertType.ERROR, "Error", res);
                }
            }).start();
        });
        emailBox.getChildren().add(updateEmailBtn);
        grid.add(emailBox, 1, 1);
        
        grid.add(new Label("Price B&W (Tsh):"), 0, 2); grid.add(priceBwField, 1, 2);
        grid.add(new Label("Price Color (Tsh):"), 0, 3); grid.add(priceColorField, 1, 3);
        
        grid.add(bindingCheck, 0, 4); grid.add(bindingPriceField, 1, 4);
        grid.add(laminationCheck, 0, 5); grid.add(laminationPriceField, 1, 5);
        grid.add(feeNote, 0, 6, 2, 1);
        grid.add(feePayerLabel, 0, 7); grid.add(feePayerBox, 1, 7);

        Button saveBtn = new Button("Save Details");
        saveBtn.setStyle(getButtonStyle("green"));
        // An empty or non-numeric B&W or colour price, for example "12,5", throws during parsing
        // and shows "Invalid numbers". An empty binding or lamination price counts as 0.
        saveBtn.setOnAction(e -> {
            try {
                double bw = Double.parseDouble(priceBwField.getText());
                double col = Double.parseDouble(priceColorField.getText());
                double bindPrice = bindingPriceField.getText().isEmpty() ? 0 : Double.parseDouble(bindingPriceField.getText());
                double lamPrice = laminationPriceField.getText().isEmpty() ? 0 : Double.parseDouble(laminationPriceField.getText());
                // payer stays null while the chooser is hidden, so only owners who are allowed to
                // choose send a payer value.
                String payer = null;
                if (feePayerBox.isVisible()) {
                    payer = feePayerBox.getSelectionModel().getSelectedIndex() == 0 ? "student" : "stationery";
                }

                boolean ok = APIManager.updateProfileWithExtras(
                        nameField.getText(), bw, col, bindingCheck.isSelected(), bindPrice,
                        laminationCheck.isSelected(), lamPrice, payer);
                showAlert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR, "Update", ok ? "Saved!" : "Failed.");
            } catch (Exception ex) { showAlert(Alert.AlertType.ERROR, "Error", "Invalid numbers."); }
        });
        grid.add(saveBtn, 1, 8);
        
        grid.add(new Separator(), 0, 9, 2, 1);
        grid.add(new Label("Change Password:"), 0, 10);
        PasswordField passField = new PasswordField();
        grid.add(passField, 1, 10);
        Button passBtn = new Button("Update Password");
        passBtn.setStyle(getButtonStyle("blue"));
        // On success the new-password field is cleared; the dialog text says other devices were
        // signed out.
        passBtn.setOnAction(e -> {
            String pw = askCurrentPassword("Change password");
            if (pw == null) return;
            String newPass = passField.getText();
            // Sent off the FX thread like the email change.
            new Thread(() -> {
                String res = APIManager.updatePassword(newPass, pw);
                boolean ok = "SUCCESS".equals(res);
                showAlert(ok ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR, "Password",
                        ok ? "Password changed. Other devices were signed out." : res);
                if (ok) Platform.runLater(passField::clear);
            }).start();
        });
        grid.add(passBtn, 2, 10);

        return createCardContainer("Edit Profile & Security", grid);
    }

    /**
     * Builds the settings form from the saved configuration, loads the printer list in the
     * background, and writes every field back to ConfigurationManager on save.
     */
    private Node createSettingsTab() {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(12);

        javafx.scene.layout.ColumnConstraints col0 = new javafx.scene.layout.ColumnConstraints();
        col0.setMinWidth(140);
        javafx.scene.layout.ColumnConstraints col1 = new javafx.scene.layout.ColumnConstraints();
        col1.setHgrow(Priority.ALWAYS);
        // Three columns: labels at least 140 wide, a middle column that takes spare width, and a
        // third column for the Browse button.
        grid.getColumnConstraints().addAll(col0, col1, new javafx.scene.layout.ColumnConstraints());

        TextField folderField = new TextField(ConfigurationManager.getInstance().getDownloadFolder());
        Button chooseBtn = new Button("Browse");
        chooseBtn.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            File f = dc.showDialog(primaryStage);
            if (f != null) folderField.setText(f.getAbsolutePath());
        });

        // Editable so a printer name or address can be typed in directly
        ComboBox<String> bwCombo = new ComboBox<>();
        bwCombo.setPromptText("Select B&W printer");
        bwCombo.setEditable(true);
        bwCombo.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(bwCombo, Priority.ALWAYS);

        ComboBox<String> colorCombo = new ComboBox<>();
        colorCombo.setPromptText("Select color printer");
        colorCombo.setEditable(true);
        colorCombo.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(colorCombo, Priority.ALWAYS);

        Label printerStatus = new Label("Looking for printers…");
        printerStatus.setWrapText(true);
        printerStatus.setStyle("-fx-text-fill: #4b5563;");

        Label printerHint = new Label(
                "USB printers must be installed in Windows Settings → Printers & scanners, then click Refresh. "
                        + "Wi-Fi / AirPrint printers appear as [Network]. You can also type an address such as ipp://192.168.1.10:631/ipp/print");
        printerHint.setWrapText(true);
        printerHint.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 12px;");

        Button refreshBtn = new Button("Refresh printers");
        refreshBtn.setOnAction(e -> reloadPrinterList(bwCombo, colorCombo, printerStatus, refreshBtn));

        CheckBox reverseCheck = new CheckBox("Print last page first (reverse stack)");
        reverseCheck.setSelected(ConfigurationManager.getInstance().isReversePagesEnabled());

        CheckBox inlineMarkShortDocs = new CheckBox("For documents ≤ 3 pages, use small verification mark on last page instead of full cover");
        inlineMarkShortDocs.setWrapText(true);
        inlineMarkShortDocs.setSelected(ConfigurationManager.getInstance().isInlineMarkForShortDocsEnabled());

        ComboBox<String> qualityCombo = new ComboBox<>();
        qualityCombo.getItems().addAll("High", "Normal", "Draft");
        qualityCombo.setMaxWidth(260);
        // Maps the saved code to its label. "draft" and "normal" pick their own labels, and
        // anything else, including null, shows High.
        String savedQuality = ConfigurationManager.getInstance().getPrintQualityCode();
        qualityCombo.getSelectionModel().select(
                "draft".equals(savedQuality) ? "Draft" : "normal".equals(savedQuality) ? "Normal" : "High");
        Label qualityHint = new Label(
                "High is required for worn Epson printers so text stays dark and sharp. "
                + "Normal uses less ink. This is sent to the printer as print-quality (and 600 dpi on High).");
        qualityHint.setWrapText(true);
        qualityHint.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 12px;");

        grid.add(new Label("Downloads Folder:"), 0, 0);
        grid.add(folderField, 1, 0);
        grid.add(chooseBtn, 2, 0);

        grid.add(new Label("B&W Printer:"), 0, 1);
        grid.add(bwCombo, 1, 1, 2, 1);

        grid.add(new Label("Color Printer:"), 0, 2);
        grid.add(colorCombo, 1, 2, 2, 1);

        grid.add(refreshBtn, 1, 3);
        grid.add(printerStatus, 1, 4, 2, 1);
        grid.add(printerHint, 1, 5, 2, 1);
        grid.add(reverseCheck, 1, 6, 2, 1);

        grid.add(inlineMarkShortDocs, 1, 7, 2, 1);

        grid.add(new Label("Print quality:"), 0, 8);
        grid.add(qualityCombo, 1, 8, 2, 1);
        grid.add(qualityHint, 1, 9, 2, 1);

        // Printer speed in pages per minute. Pre-filled with the saved value; empty means
        // the speed the printer reports is used.
        int savedSpeed = ConfigurationManager.getInstance().getPagesPerMinute();
        // A saved speed of 0 or less means automatic and appears as an empty field with the
        // prompt.
        TextField speedField = new TextField(savedSpeed > 0 ? String.valueOf(savedSpeed) : "");
        speedField.setPromptText("Auto (use the printer's own speed)");
        speedField.setMaxWidth(260);
        Label speedHint = new Label(
                "Pages per minute. Leave empty to use the speed the printer reports "
                        + "(or 12 if it reports none). Used to tell customers how long the queue will take.");
        speedHint.setWrapText(true);
        speedHint.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 12px;");

        CheckBox closeOnProblem = new CheckBox(
                "Close the shop to customers while the printer has a problem "
                        + "(no paper, no ink, jam). An unplugged or switched-off printer always closes the shop.");
        closeOnProblem.setWrapText(true);
        closeOnProblem.setSelected(ConfigurationManager.getInstance().isCloseShopOnPrinterProblem());

        grid.add(new Label("Printer speed:"), 0, 10);
        grid.add(speedField, 1, 10, 2, 1);
        grid.add(speedHint, 1, 11, 2, 1);
        grid.add(closeOnProblem, 1, 12, 2, 1);

        Button saveBtn = new Button("Save Settings");
        saveBtn.setStyle(getButtonStyle("blue"));
        saveBtn.setOnAction(e -> {
            // A null editor text is treated as empty, which saves speed 0, meaning automatic.
            String speedText = speedField.getText() == null ? "" : speedField.getText().trim();
            int speed = 0;
            if (!speedText.isEmpty()) {
                try {
                    speed = Integer.parseInt(speedText);
                } catch (NumberFormatException nfe) {
                    showAlert(Alert.AlertType.ERROR, "Printer speed",
                            "Type the speed as a whole number of pages per minute, or leave it empty.");
                    return;
                }
                // Accepts whole numbers 1 to 500. For example "0" or "600" is rejected, and so is
                // "12.5" by the parse; nothing is saved when validation fails.
                if (speed < 1 || speed > 500) {
                    showAlert(Alert.AlertType.ERROR, "Printer speed",
                            "Speed must be between 1 and 500 pages per minute.");
                    return;
                }
            }

            ConfigurationManager.getInstance().setDownloadFolder(folderField.getText());
            ConfigurationManager.getInstance().setBwPrinter(comboPrinterValue(bwCombo));
            ConfigurationManager.getInstance().setColorPrinter(comboPrinterValue(colorCombo));
            ConfigurationManager.getInstance().setReversePagesEnabled(reverseCheck.isSelected());
            ConfigurationManager.getInstance().setInlineMarkForShortDocsEnabled(inlineMarkShortDocs.isSelected());
            // Stores the displayed label, such as "High", as the quality setting.
            ConfigurationManager.getInstance().setPrintQuality(qualityCombo.getValue());
            ConfigurationManager.getInstance().setPagesPerMinute(speed);
            ConfigurationManager.getInstance().setCloseShopOnPrinterProblem(closeOnProblem.isSelected());
            showAlert(Alert.AlertType.INFORMATION, "Settings", "Configuration saved.");
            // Run a printer cycle right away so the new settings are reported
            if (heartbeatScheduler != null && !heartbeatScheduler.isShutdown()) {
                // Queued on the heartbeat executor, so the extra cycle runs on the same single
                // thread as the scheduled ones and never overlaps them.
                heartbeatScheduler.execute(this::printerCycle);
            }
        });
        grid.add(saveBtn, 1, 13);

        reloadPrinterList(bwCombo, colorCombo, printerStatus, refreshBtn);

        return createCardContainer("Application Settings", grid);
    }

    /**
     * Scans for printers in the background and refills both combos. Each combo keeps its current
     * choice (typed, picked or saved) and maps display labels to the names stored in the
     * configuration.
     */
    private void reloadPrinterList(ComboBox<String> bwCombo, ComboBox<String> colorCombo,
                                   Label status, Button refreshBtn) {
        // Captured before the items are replaced, because replacing the items can clear the
        // selection. Text the owner typed or picked wins over the saved setting.
        String keepBw = firstNonBlank(comboPrinterValue(bwCombo),
                ConfigurationManager.getInstance().getBwPrinter());
        String keepColor = firstNonBlank(comboPrinterValue(colorCombo),
                ConfigurationManager.getInstance().getColorPrinter());

        refreshBtn.setDisable(true);
        status.setText("Looking for printers…");

        Task<List<PrinterTarget>> task = new Task<List<PrinterTarget>>() {
            @Override
            protected List<PrinterTarget> call() {
                return PrinterCatalog.discover();
            }
        };
        task.setOnSucceeded(e -> {
            List<PrinterTarget> found = task.getValue();

            // Maps each display label to the name that should be saved. LinkedHashMap keeps the
            // discovery order.
            Map<String, String> labelToStored = new LinkedHashMap<>();
            ObservableList<String> items = FXCollections.observableArrayList();
            for (PrinterTarget printer : found) {
                items.add(printer.getLabel());
                labelToStored.put(printer.getLabel(), printer.getStoredName());
            }
            // Both combos share the same map through userData, and comboPrinterValue reads it to
            // turn a chosen label back into the stored name.
            bwCombo.setUserData(labelToStored);
            colorCombo.setUserData(labelToStored);
            bwCombo.setItems(items);
            // The colour combo gets its own copy of the list, so that when selectPrinter inserts a
            // saved, undiscovered printer into one combo it does not also appear in the other.
            colorCombo.setItems(FXCollections.observableArrayList(items));

            selectPrinter(bwCombo, keepBw, found);
            selectPrinter(colorCombo, keepColor, found);

            // Counts the printers for the status line. For example, three found with one network
            // printer gives "Found 3 printers (2 installed, 1 network)."
            long local = found.stream().filter(p -> !p.isNetwork()).count();
            long network = found.size() - local;
            if (found.isEmpty()) {
                status.setText(
                        "No printers found. Install the printer in Windows Settings (Printers & scanners), "
                                + "then click Refresh printers. For Wi-Fi printers, join the same network as the printer.");
            } else {
                status.setText("Found " + found.size() + (found.size() == 1 ? " printer" : " printers")
                        + " (" + local + " installed, " + network + " network).");
            }
            refreshBtn.setDisable(false);
        });
        // Shows the exception message when there is one, and re-enables Refresh so the scan can be
        // tried again.
        task.setOnFailed(e -> {
            Throwable err = task.getException();
            status.setText("Could not list printers: "
                    + (err != null && err.getMessage() != null ? err.getMessage() : "unknown error"));
            refreshBtn.setDisable(false);
        });
        Thread thread = new Thread(task, "mop-printer-scan");
        // A daemon thread, so a slow scan does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Selects the saved printer in the combo. It matches first on the exact stored name or label,
     * then on PrinterCatalog.namesMatch against either one, and it always displays the printer's
     * label.
     */
    private void selectPrinter(ComboBox<String> combo, String saved, List<PrinterTarget> found) {
        if (saved != null && !saved.isBlank()) {
            for (PrinterTarget printer : found) {
                if (saved.equals(printer.getStoredName()) || saved.equals(printer.getLabel())
                        || PrinterCatalog.namesMatch(printer.getStoredName(), saved)
                        || PrinterCatalog.namesMatch(printer.getLabel(), saved)) {
                    combo.setValue(printer.getLabel());
                    if (combo.getEditor() != null) combo.getEditor().setText(printer.getLabel());
                    return;
                }
            }
            // Saved printer not found by discovery — still offer it
            if (!combo.getItems().contains(saved)) {
                // Placed first in the list and selected, so that saving without changes writes the
                // same printer back instead of clearing it.
                combo.getItems().add(0, saved);
            }
            combo.setValue(saved);
            if (combo.getEditor() != null) combo.getEditor().setText(saved);
        }
        // Leave empty when nothing saved yet — user picks explicitly; no silent default pick
    }

    /**
     * Turns the combo's contents into the value to save. Typed editor text wins over the selected
     * value; a label found in the shared map becomes its stored name; otherwise
     * PrinterTarget.fromStored tries to parse the text, and if that gives null the text is kept as
     * typed. Blank input returns "" and never null.
     */
    private String comboPrinterValue(ComboBox<String> combo) {
        String typed = combo.getEditor() != null ? combo.getEditor().getText() : null;
        String value = typed != null && !typed.isBlank() ? typed.trim() : combo.getValue();
        if (value == null || value.isBlank()) return "";
        Object data = combo.getUserData();
        if (data instanceof Map<?, ?> map) {
            Object stored = map.get(value);
            if (stored instanceof String s && !s.isBlank()) return s;
        }
        PrinterTarget parsed = PrinterTarget.fromStored(value);
        return parsed != null ? parsed.getStoredName() : value;
    }

    /**
     * Returns the first argument trimmed when it has text, otherwise the second trimmed, and ""
     * when both are null.
     */
    private String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) return a.trim();
        return b == null ? "" : b.trim();
    }

    /**
     * Returns early while a scheduler is still running, so repeated calls never start a second
     * poller. The first cycle runs with no delay.
     */
    private void startPolling() {
        if (scheduler != null && !scheduler.isShutdown()) return;
        failedOrderIds.clear();
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(this::masterUpdateCycle, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Starts the background heartbeat that checks the printers and reports the shop's
     * open state and printer status to the server. It runs on its own daemon thread so a
     * slow network call never stalls the dashboard.
     */
    private void startHeartbeat() {
        if (heartbeatScheduler != null && !heartbeatScheduler.isShutdown()) return;
        // The factory names the thread and marks it daemon, so the heartbeat never keeps the JVM
        // alive.
        heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "mop-printer-heartbeat");
            t.setDaemon(true);
            return t;
        });
        // Force the first heartbeat so the server sees us immediately.
        lastReportedOnline = null;
        lastReportedState = null;
        lastHeartbeatAt = 0;
        // Starts with no initial delay. Each later cycle begins ten seconds after the previous one
        // finished, including any three-second re-probe.
        heartbeatScheduler.scheduleWithFixedDelay(this::printerCycle, 0, PRINTER_CHECK_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Whether the shop should be open for new orders given the current printer snapshot.
     * No configured printer or an unreachable printer always closes the shop; a problem
     * like no paper or ink closes it only when the owner opted in.
     */
    private boolean shopShouldBeOpen(PrinterMonitor.Snapshot snap) {
        // The manual offline switch is checked first, so it closes the shop whatever the printer
        // says.
        if (!isOnline) return false;
        if (snap == null || !snap.isConfigured()) return false;
        if (snap.hasUnreachablePrinter()) return false;
        // With the owner option off, a printer that is reachable but not ready, for example out of
        // paper, still leaves the shop open.
        if (ConfigurationManager.getInstance().isCloseShopOnPrinterProblem()
                && !snap.isReady()) {
            return false;
        }
        return true;
    }

    /** True when an open shop has a printer problem worth surfacing to the owner. */
    private boolean hasPrinterProblem() {
        // Reads the volatile field once so that the null check and shopShouldBeOpen see the same
        // snapshot. It is false when offline or before the first reading, so those cases show
        // Offline or Online in the badge instead of Closed.
        PrinterMonitor.Snapshot snap = printerSnapshot;
        return isOnline && snap != null && !shopShouldBeOpen(snap);
    }

    /** One tick of the printer heartbeat. */
    private void printerCycle() {
        try {
            ConfigurationManager cfg = ConfigurationManager.getInstance();
            // Probes both configured printers. An empty printer setting is passed through as it is
            // saved.
            PrinterMonitor.Snapshot snap = PrinterMonitor.probe(cfg.getBwPrinter(), cfg.getColorPrinter(),
                    20);

            // When a printer has just become unreachable, wait briefly and probe once more
            // before treating it as gone.
            PrinterMonitor.Snapshot previous = printerSnapshot;
            // The re-probe happens only on a change from reachable, or no reading, to unreachable.
            // A printer that stays unreachable is not delayed again on later cycles.
            if (snap.hasUnreachablePrinter()
                    && (previous == null || !previous.hasUnreachablePrinter())) {
                try {
                    Thread.sleep(3_000);
                } catch (InterruptedException ie) {
                    // The interrupt comes from shutdownNow in stopPolling. The flag is restored
                    // and the cycle ends without publishing a half-checked snapshot.
                    Thread.currentThread().interrupt();
                    return;
                }
                snap = PrinterMonitor.probe(cfg.getBwPrinter(), cfg.getColorPrinter(), 20);
            }
            // Published only after any re-probe, so the UI and canPrintNow never see the first
            // unconfirmed unreachable reading.
            printerSnapshot = snap;

            boolean open = shopShouldBeOpen(snap);
            String state = snap.getStateCode();
            long now = System.currentTimeMillis();
            // Heartbeat now when the open state or printer state changed, otherwise
            // re-confirm on the 30-second cadence so the server always knows we are alive.
            boolean changed = lastReportedOnline == null
                    || lastReportedOnline != open
                    || !state.equals(lastReportedState);
            if (changed || (now - lastHeartbeatAt) >= HEARTBEAT_EVERY_MS) {
                // The last-reported values move forward only when the heartbeat succeeds. After a
                // failed send they stay old, so the next cycle sees a change and tries again.
                if (APIManager.heartbeat(open, snap, cfg.getPagesPerMinute())) {
                    lastReportedOnline = open;
                    lastReportedState = state;
                    lastHeartbeatAt = now;
                }
            }

            // A final local copy for the lambda, because snap is reassigned above.
            PrinterMonitor.Snapshot shown = snap;
            Platform.runLater(() -> {
                refreshPrinterCards(shown);
                // Reflect a closed shop in the header even when no order happens to refresh it
                if (!isProcessing) {
                    updateStatusIndicator(hasPrinterProblem() ? "PRINTER_PROBLEM" : "ONLINE");
                }
            });
        } catch (Throwable t) {
            // A failure must not stop the scheduled heartbeat; it tries again next tick
            System.out.println("printerCycle: " + t);
        }
    }

    /**
     * Whether the printer for this order is ready to print. Before the first printer
     * reading is available, printing is not blocked.
     */
    private boolean canPrintNow(Order order) {
        // Only "color" orders, ignoring case, are checked against colour printer health; every
        // other print type uses B&W health. A missing health entry counts as not ready.
        PrinterMonitor.Snapshot snap = printerSnapshot;
        if (snap == null) return true;
        PrinterHealth health = snap.healthFor("color".equalsIgnoreCase(order.getPrintType()));
        return health != null && health.isReady(); 
    }

    /** Paints the four status cards from a snapshot. Runs on the FX thread, tolerant of a
     *  dashboard that is not currently on screen. Safe to call with null. */
    private void refreshPrinterCards(PrinterMonitor.Snapshot snap) {
        // Returns early when the dashboard has never been built or there is no reading yet. Once
        // built, the labels keep receiving updates even while another tab is shown.
        if (lblPrinterState == null || snap == null) return;

        String state = snap.getStateCode();
        // The headline is red for a blocking state, amber for "ink_low" or "paper_low", and green
        // otherwise.
        boolean bad = PrinterHealth.BLOCKING.contains(state);

        lblPrinterState.setText(snap.getHeadline());
        lblPrinterState.setTextFill(Color.web(bad ? "#dc2626"
                : (PrinterHealth.INK_LOW.equals(state) || PrinterHealth.PAPER_LOW.equals(state)) ? "#d97706" : "#16a34a"));

        // The ink label is chosen in this order: unreachable gives Unknown, empty gives Empty, a
        // known level gives a percentage, and otherwise Low or OK. For example, level 15 with the
        // low flag shows "15% (low)".
        Integer ink = snap.getInkLevel();
        if (snap.hasUnreachablePrinter()) {
            lblPrinterInk.setText("Unknown");
        } else if (snap.isInkEmpty()) {
            lblPrinterInk.setText("Empty");
        } else if (ink != null) {
            lblPrinterInk.setText(ink + "%" + (snap.isInkLow() ? " (low)" : ""));
        } else {
            lblPrinterInk.setText(snap.isInkLow() ? "Low" : "OK");
        }

        // An unreachable printer gives no reading, so the paper state is shown as Unknown.
        if (snap.hasUnreachablePrinter()) {
            lblPrinterPaper.setText("Unknown");
        } else if (snap.isPaperOut()) {
            lblPrinterPaper.setText("Out of paper");
        } else {
            lblPrinterPaper.setText(snap.isPaperLow() ? "Low" : "OK");
        }

        // An owner speed above 0 wins and is labelled "set by you". Otherwise the label is "from
        // printer" when the printer reports a rated speed, and "default" when it does not;
        // effectivePagesPerMinute picks the number.
        int owner = ConfigurationManager.getInstance().getPagesPerMinute();
        int ppm = snap.effectivePagesPerMinute(owner);
        String source = owner > 0 ? "set by you"
                : (snap.getRatedPagesPerMinute() != null ? "from printer" : "default");
        // The wait estimate is added to the detail line only when it is above zero.
        int wait = snap.queueWaitMinutes(ppm);
        lblPrinterSpeed.setText(ppm + " pages/min");

        // Issues are joined with bullets on their own first line. For example: "Speed 20 pages/min
        // (set by you)  •  Queue: 1 document, 4 pages (~1 min)".
        lblPrinterDetail.setText(
                String.join("  •  ", snap.getIssues())
                        + (snap.getIssues().isEmpty() ? "" : "\n")
                        + "Speed " + ppm + " pages/min (" + source + ")  •  "
                        + "Queue: " + snap.getQueueJobs()
                        + (snap.getQueueJobs() == 1 ? " document" : " documents")
                        + ", " + snap.getQueuePages() + " pages"
                        + (wait > 0 ? " (~" + wait + " min)" : ""));
    }

    /**
     * shutdownNow interrupts a running cycle, which printerCycle's sleep handles by returning.
     * Both start methods check isShutdown, so they can start fresh executors afterwards.
     */
    private void stopPolling() {
        if (scheduler != null) scheduler.shutdownNow();
        if (heartbeatScheduler != null) heartbeatScheduler.shutdownNow();
    }

    /**
     * Runs on the polling thread, and on a thread of its own when the dashboard is built or a
     * print job has succeeded. It fetches orders and stats off the FX thread, then updates the
     * table, stats and badge and possibly starts one print job inside runLater.
     */
    private void masterUpdateCycle() {
        // Offline, whether by the switch or because the server cannot be reached, shows the red
        // badge and skips the fetch altogether.
        if (!isOnline || !APIManager.canReachServer()) {
            Platform.runLater(() -> updateStatusIndicator("OFFLINE_NET"));
            return;
        }

        // Only one fetch runs at a time. A call that finds one already running returns at once,
        // and the finally block below always releases the flag.
        if (!orderFetchInFlight.compareAndSet(false, true)) {
            return;
        }

        try {
            ObservableList<Order> orders = APIManager.fetchPendingOrders();
            // Stats are fetched only after the dashboard has been built, because before that there
            // are no labels to fill.
            DashboardStats stats = (lblOrdersToday != null) ? APIManager.fetchDashboardStats() : null;

            Platform.runLater(() -> {
                if (!isProcessing) updateStatusIndicator(hasPrinterProblem() ? "PRINTER_PROBLEM" : "ONLINE");
                if (activitiesTable != null) activitiesTable.setItems(orders);
                if (stats != null) updateStatsUI(stats);

                // Only the first pending order that has not failed is considered, and only when no
                // job is running and its printer is ready. isProcessing is set here on the FX thread
                // before the job starts, so the next queued runLater already sees it.
                Order next = orders.stream().filter(o -> !failedOrderIds.contains(o.getOrderId())).findFirst().orElse(null);
                if (next != null && !isProcessing && canPrintNow(next)) {
                    isProcessing = true;
                    updateStatusIndicator("PROCESSING");
                    processPrintWorkflow(next);
                }
            });
        } catch (Exception e) {
            System.out.println("masterUpdateCycle: " + e.getMessage());
        } finally {
            orderFetchInFlight.set(false);
        }
    }

    /**
     * Formats income with the default locale's grouping. For example, 12500 may show as "Tsh
     * 12,500" in an English locale.
     */
    private void updateStatsUI(DashboardStats s) {
        if(s == null) return;
        lblOrdersToday.setText(String.valueOf(s.getOrdersToday()));
        lblIncomeToday.setText("Tsh " + NumberFormat.getInstance().format(s.getIncomeToday()));
        lblTotalOrders.setText(String.valueOf(s.getTotalOrders()));
        lblTotalIncome.setText("Tsh " + NumberFormat.getInstance().format(s.getTotalIncome()));

        ObservableList<PieChart.Data> data = FXCollections.observableArrayList(
            new PieChart.Data("B&W", s.getBwPages()),
            new PieChart.Data("Color", s.getColorPages())
        );
        pieChart.setData(data);
        // The slice colours are set after setData, because each slice's node only exists once its
        // data belongs to the chart.
        data.forEach(d -> d.getNode().setStyle("-fx-pie-color: " + 
            (d.getName().equals("B&W") ? "#3b82f6" : "#10b981") + ";"));
    }

    /**
     * Downloads the order's PDF, prepares the final document, sends it to the right printer,
     * confirms it with the server and deletes the temporary files. The task's message drives the
     * badge text, and its end handlers clear isProcessing.
     */
    private void processPrintWorkflow(Order order) {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Each updateMessage reaches the badge through the listener added below, so the
                // owner sees "Downloading..." and then "Printing...".
                updateMessage("Downloading...");
                PrintServiceManager psm = new PrintServiceManager(ConfigurationManager.getInstance().getDownloadFolder());
                File pdf = psm.downloadFile(order);

                int pdfPages;
                try (PDDocument doc = PDDocument.load(pdf)) {
                    pdfPages = doc.getNumberOfPages();
                }

                File cover = null;
                File finalDoc;

                // Orders with extra services always get a cover page. Otherwise a document of up
                // to 3 pages gets an inline mark when that setting is on, or is printed unchanged
                // when it is off, and longer documents get a cover. For example, a 2-page order
                // with no extras and the setting on gets the inline mark, while a 5-page order
                // gets a cover.
                if (order.hasExtraServices()) {
                    cover = psm.createCoverPage(order);
                    finalDoc = psm.mergeDocuments(cover, pdf);
                } else if (pdfPages <= PrintServiceManager.SHORT_DOC_MAX_PAGES && ConfigurationManager.getInstance().isInlineMarkForShortDocsEnabled()) {
                    finalDoc = psm.createInlineMarkedDocument(order, pdf);
                } else if (pdfPages <= PrintServiceManager.SHORT_DOC_MAX_PAGES && !ConfigurationManager.getInstance().isInlineMarkForShortDocsEnabled()) {
                    finalDoc = pdf;
                } else {
                    cover = psm.createCoverPage(order);
                    finalDoc = psm.mergeDocuments(cover, pdf);
                }

                updateMessage("Printing...");
                
                String printerName;
                // A colour order falls back to the B&W printer when no colour printer is set.
                if ("color".equalsIgnoreCase(order.getPrintType())) {
                    String cfg = ConfigurationManager.getInstance().getColorPrinter();
                    printerName = (cfg != null && !cfg.isEmpty()) ? cfg : ConfigurationManager.getInstance().getBwPrinter();
                } else {
                    printerName = ConfigurationManager.getInstance().getBwPrinter();
                }

                // The files are deleted whether or not sending and confirming succeed.
                try {
                    psm.sendToPrinter(finalDoc, printerName, order.getDocumentName(), 
                        "color".equalsIgnoreCase(order.getPrintType()), order.getSides());
                    // Confirmed only after sendToPrinter returns without throwing, so a failed send
                    // leaves the order unconfirmed.
                    APIManager.confirmOrderPrinted(order.getOrderId());
                } finally {
                    if (pdf != null && pdf.exists()) pdf.delete();
                    if (cover != null && cover.exists()) cover.delete();
                    if (finalDoc != null && finalDoc.exists()) finalDoc.delete();
                }
                return null;
            }
        };

        task.messageProperty().addListener((obs, o, n) -> updateStatusIndicator("PROCESSING", n));
        // Runs a cycle at once after success, so the next pending order can start without waiting
        // for the two-second tick.
        task.setOnSucceeded(e -> { isProcessing = false; new Thread(this::masterUpdateCycle).start(); });
        // Clears isProcessing so that polling may start a job again, passes this order over until
        // polling starts again, and shows the exception message both in the badge and in an alert.
        task.setOnFailed(e -> {
            isProcessing = false;
            failedOrderIds.add(order.getOrderId());
            Throwable err = task.getException();
            String msg = (err != null && err.getMessage() != null) ? err.getMessage() : "Printing failed.";
            updateStatusIndicator("ERROR", msg);
            showAlert(Alert.AlertType.ERROR, "Print failed", msg);
        });
        new Thread(task).start();
    }

    /**
     * Fetches report rows for the inclusive date range and writes them to an A4 PDF in the
     * downloads folder, then opens it. Any missing data or exception ends in the same error alert.
     */
    private void generatePDFReport(LocalDate start, LocalDate end) {
        if(start == null || end == null) { showAlert(Alert.AlertType.ERROR, "Error", "Please select dates."); return; }

        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                JSONObject data = APIManager.fetchReportData(start.toString(), end.toString());
                // The reply must carry success true, a "data" array of rows and a "summary" object
                // with "revenue". Anything else throws "No data".
                if (data != null && data.getBoolean("success")) {
                    JSONArray rows = data.getJSONArray("data");
                    JSONObject summary = data.getJSONObject("summary");

                    try (PDDocument doc = new PDDocument()) {
                        PDPage page = new PDPage(PDRectangle.A4);
                        doc.addPage(page);
                        PDPageContentStream content = new PDPageContentStream(doc, page);
                        
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA_BOLD, 20);
                        content.newLineAtOffset(50, 800);
                        content.showText("MOP Stationery - Report");
                        content.endText();

                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA, 12);
                        content.newLineAtOffset(50, 780);
                        content.showText("Period: " + start + " to " + end);
                        content.endText();

                        // PDF y runs upward from the bottom of the page, so rows move down as y
                        // shrinks. The offsets in the header add up, placing the columns at x 50,
                        // 200, 300 and 450.
                        int y = 740;
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA_BOLD, 12);
                        content.newLineAtOffset(50, y);
                        content.showText("Date"); content.newLineAtOffset(150, 0);
                        content.showText("Order ID"); content.newLineAtOffset(100, 0);
                        content.showText("Type"); content.newLineAtOffset(150, 0);
                        content.showText("Amount");
                        content.endText();
                        y -= 20;

                        content.setFont(PDType1Font.HELVETICA, 12);
                        for (int i = 0; i < rows.length(); i++) {
                            // When y drops below 50, the current stream is closed and rows
                            // continue from y 800 on a new page. The column header is not repeated
                            // there.
                            if (y < 50) {
                                content.close(); page = new PDPage(PDRectangle.A4); doc.addPage(page);
                                content = new PDPageContentStream(doc, page);
                                content.setFont(PDType1Font.HELVETICA, 12); y = 800;
                            }
                            JSONObject r = rows.getJSONObject(i);
                            content.beginText();
                            content.newLineAtOffset(50, y);
                            // Keeps the first ten characters of created_at as the date column.
                            content.showText(r.getString("created_at").substring(0, 10));
                            content.newLineAtOffset(150, 0);
                            content.showText(String.valueOf(r.getInt("order_id")));
                            content.newLineAtOffset(100, 0);
                            content.showText(r.getString("print_type"));
                            content.newLineAtOffset(150, 0);
                            content.showText(String.format("%.2f", r.getDouble("total_price")));
                            content.endText();
                            y -= 15;
                        }

                        y -= 20;
                        content.beginText();
                        content.setFont(PDType1Font.HELVETICA_BOLD, 14);
                        content.newLineAtOffset(300, y);
                        content.showText("Total: Tsh " + String.format("%,.2f", summary.getDouble("revenue")));
                        content.endText();

                        content.close();
                        // A millisecond timestamp in the name keeps each report in its own new
                        // file.
                        File file = new File(ConfigurationManager.getInstance().getDownloadFolder() + "/Report_" + System.currentTimeMillis() + ".pdf");
                        doc.save(file);
                        // Opened from this task's thread, as Preview does: on the FX thread the
                        // desktop call waits on GTK forever. A failure to open it is ignored because
                        // the file is already saved.
                        try { Desktop.getDesktop().open(file); } catch(Exception e) {}
                    }
                } else throw new Exception("No data");
                return null;
            }
        };
        task.setOnFailed(e -> showAlert(Alert.AlertType.ERROR, "Error", "Could not generate report."));
        new Thread(task).start();
    }

    /**
     * Builds the same final document that printing would produce for this order and opens it in
     * the system's default viewer.
     */
    private void previewDocument(Order order) {
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                PrintServiceManager psm = new PrintServiceManager(ConfigurationManager.getInstance().getDownloadFolder());
                File pdf = psm.downloadFile(order);

                int pdfPages;
                try (PDDocument doc = PDDocument.load(pdf)) {
                    pdfPages = doc.getNumberOfPages();
                }

                File cover = null;
                File finalDoc;

                if (order.hasExtraServices()) {
                    cover = psm.createCoverPage(order);
                    finalDoc = psm.mergeDocuments(cover, pdf);
                } else if (pdfPages <= PrintServiceManager.SHORT_DOC_MAX_PAGES && ConfigurationManager.getInstance().isInlineMarkForShortDocsEnabled()) {
                    finalDoc = psm.createInlineMarkedDocument(order, pdf);
                } else if (pdfPages <= PrintServiceManager.SHORT_DOC_MAX_PAGES && !ConfigurationManager.getInstance().isInlineMarkForShortDocsEnabled()) {
                    finalDoc = pdf;
                } else {
                    cover = psm.createCoverPage(order);
                    finalDoc = psm.mergeDocuments(cover, pdf);
                }

                // The merged or marked file is kept because the external viewer opens it after
                // this method returns. Only the separate cover file is deleted.
                if (finalDoc.exists()) Desktop.getDesktop().open(finalDoc);
                if (cover != null && cover.exists()) cover.delete();
                return null;
            }
        };
        task.setOnFailed(e -> {
            Throwable err = task.getException();
            String msg = (err != null && err.getMessage() != null) ? err.getMessage() : "Could not download or open file.";
            showAlert(Alert.AlertType.ERROR, "Preview failed", msg);
        });
        new Thread(task).start();
    }

    /**
     * Wraps content in a white rounded card with a bold title. Every tab uses it for its outer
     * frame.
     */
    private VBox createCardContainer(String title, Node content) {
        VBox card = new VBox(15);
        card.setPadding(new Insets(20));
        card.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.05), 10, 0, 0, 0);");
        Label header = new Label(title);
        header.setFont(Font.font("Segoe UI", FontWeight.BOLD, 18));
        card.getChildren().addAll(header, content);
        return card;
    }

    /**
     * Builds an icon-plus-value card and restyles valLabel in place, so the caller keeps its
     * reference for live updates.
     */
    private Node createStatCard(String title, Label valLabel, FontAwesomeSolid iconCode, String colorHex) {
        HBox card = new HBox(15); card.setPadding(new Insets(20)); card.setAlignment(Pos.CENTER_LEFT);
        card.setStyle("-fx-background-color: white; -fx-background-radius: 15; -fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.05), 10, 0, 0, 0);");
        // Appending "20" to a six-digit hex colour makes an eight-digit colour with low alpha. For
        // example, "#3b82f6" becomes "#3b82f620", a pale tint behind the icon.
        StackPane iconPane = new StackPane(); iconPane.setPrefSize(50, 50); iconPane.setStyle("-fx-background-color: " + colorHex + "20; -fx-background-radius: 12;");
        FontIcon icon = FontIcon.of(iconCode); icon.setIconSize(20); icon.setIconColor(Color.web(colorHex));
        iconPane.getChildren().add(icon);
        VBox textPart = new VBox(2); Label t = new Label(title); t.setTextFill(Color.web("#6b7280"));
        valLabel.setFont(Font.font("Segoe UI", FontWeight.BOLD, 22)); valLabel.setTextFill(Color.web("#1f2937"));
        textPart.getChildren().addAll(valLabel, t);
        card.getChildren().addAll(iconPane, textPart);
        return card;
    }

    /**
     * PropertyValueFactory reads each column through a getter named after the property; for
     * example "formattedPrice" reads getFormattedPrice(). setAll replaces any existing columns, so
     * a table is never given duplicates.
     */
    private void setupOrderTable(TableView<Order> table, boolean history) {
        TableColumn<Order, Integer> idCol = new TableColumn<>("#"); idCol.setCellValueFactory(new PropertyValueFactory<>("orderId"));
        TableColumn<Order, String> userCol = new TableColumn<>("Customer"); userCol.setCellValueFactory(new PropertyValueFactory<>("userFullName"));
        TableColumn<Order, String> docCol = new TableColumn<>("Document"); docCol.setCellValueFactory(new PropertyValueFactory<>("documentName"));
        TableColumn<Order, String> sizeCol = new TableColumn<>("Size"); sizeCol.setCellValueFactory(new PropertyValueFactory<>("fileSize"));
         
        TableColumn<Order, String> priceCol = new TableColumn<>("Your amount");
        priceCol.setCellValueFactory(new PropertyValueFactory<>("formattedPrice"));
        TableColumn<Order, String> pickupCol = new TableColumn<>("Pickup");
        pickupCol.setCellValueFactory(new PropertyValueFactory<>("pickupStatus"));
        pickupCol.setCellFactory(c -> new TableCell<Order, String>() {
            @Override protected void updateItem(String item, boolean e) {
                super.updateItem(item, e);
                if (e || item == null) {
                    setText(null);
                } else {
                    // Underscores become spaces and the text is upper-cased. "picked_up" shows as
                    // "PICKED UP" in green, and every other value is shown in red.
                    setText(item.replace("_", " ").toUpperCase());
                    setStyle("-fx-text-fill: " + (item.equals("picked_up") ? "#10b981" : "#ef4444")
                            + "; -fx-font-weight: bold;");
                }
            }
        });
        table.getColumns().setAll(idCol, userCol, docCol, sizeCol, priceCol, pickupCol);
        
        if (history) {
            TableColumn<Order, Void> actionCol = new TableColumn<>("Action");
            // Each cell holds one button that is reused across rows. getIndex is read when the
            // button is clicked, so it always refers to the row the cell shows at that moment.
            actionCol.setCellFactory(param -> new TableCell<>() {
                private final Button btn = new Button("Preview");
                { btn.setStyle("-fx-background-color: #3b82f6; -fx-text-fill: white; -fx-font-size: 10px; -fx-cursor: hand;");
                  btn.setOnAction(e -> previewDocument(getTableView().getItems().get(getIndex()))); }
                @Override protected void updateItem(Void item, boolean empty) { super.updateItem(item, empty); setGraphic(empty ? null : btn); }
            });
            table.getColumns().add(actionCol);
        }
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setStyle("-fx-background-color: white; -fx-base: white;");
    }

    /**
     * Adds the button to navButtons so that toggleSidebar can collapse it to its icon.
     */
    private Button createNavButton(String text, FontAwesomeSolid icon) {
        Button btn = new Button(text); FontIcon fIcon = FontIcon.of(icon); fIcon.setIconSize(18);
        fIcon.setIconColor(Color.web("#9ca3af")); btn.setGraphic(fIcon); btn.setGraphicTextGap(20); btn.setMaxWidth(Double.MAX_VALUE); btn.setAlignment(Pos.CENTER_LEFT);
        btn.setStyle("-fx-background-color: transparent; -fx-text-fill: #d1d5db; -fx-font-size: 14px; -fx-font-weight: 600; -fx-padding: 12 15;");
        navButtons.add(btn); return btn;
    }

    private void setActiveButton(Button btn) {
        if (activeButton != null) activeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: #d1d5db; -fx-font-size: 14px; -fx-font-weight: 600; -fx-padding: 12 15;");
        btn.setStyle("-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: 600; -fx-background-radius: 8; -fx-padding: 12 15; -fx-effect: dropshadow(three-pass-box, rgba(37, 99, 235, 0.3), 10, 0, 0, 4);");
        activeButton = btn;
    }

    /**
     * Flips between 80 and 240 width and between icon-only and icon-plus-text for every registered
     * nav button.
     */
    private void toggleSidebar(VBox sidebar, Button collapseBtn) {
        isSidebarCollapsed = !isSidebarCollapsed;
        sidebar.setPrefWidth(isSidebarCollapsed ? 80 : 240);
        for (Button btn : navButtons) btn.setContentDisplay(isSidebarCollapsed ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT);
    }

    /**
     * Both updates are posted to the FX thread in order, so the message replaces "Printing..."
     * right after the badge is redrawn. Only the PROCESSING state uses msg.
     */
    private void updateStatusIndicator(String state, String msg) { updateStatusIndicator(state); if (state.equals("PROCESSING")) Platform.runLater(() -> statusLabel.setText(" " + msg)); }

    /**
     * Matches the state by substring in a fixed order: OFFLINE, then PROCESSING, then ERROR, then
     * PRINTER_PROBLEM. Both "MANUAL_OFFLINE" and "OFFLINE_NET" match the first; "ONLINE" matches
     * none and keeps the green default.
     */
    private void updateStatusIndicator(String state) {
        Platform.runLater(() -> {
            String color = "#10b981"; String text = "Online"; FontAwesomeSolid icon = FontAwesomeSolid.WIFI; boolean pulse = false;
            if (state.contains("OFFLINE")) { color = "#ef4444"; text = "Offline"; icon = FontAwesomeSolid.BAN; }
            else if (state.contains("PROCESSING")) { color = "#f59e0b"; text = "Printing..."; icon = FontAwesomeSolid.PRINT; pulse = true; }
            else if (state.contains("ERROR")) { color = "#dc2626"; text = "Error"; icon = FontAwesomeSolid.EXCLAMATION_TRIANGLE; }
            else if (state.contains("PRINTER_PROBLEM")) {
                // The shop is closed on purpose: blocked printer or opted-in warning.
                PrinterMonitor.Snapshot snap = printerSnapshot;
                // Red when the printer is unreachable or none is configured, orange for other
                // problems. The text shows the snapshot headline when there is one.
                boolean gone = snap != null && (snap.hasUnreachablePrinter() || !snap.isConfigured());
                color = gone ? "#ef4444" : "#f97316";
                text = "Closed: " + (snap == null ? "printer problem" : snap.getHeadline());
                icon = FontAwesomeSolid.EXCLAMATION_TRIANGLE;
            }

            statusBadge.setStyle("-fx-background-color: " + color + "; -fx-background-radius: 20;");
            statusLabel.setText(" " + text); statusIcon.setIconCode(icon);
            
            // Pulsing starts only when no pulse is running. Any non-printing state stops it and
            // resets the badge to full opacity.
            if (pulse) {
                if (statusPulse == null) {
                    statusPulse = new FadeTransition(Duration.seconds(0.5), statusBadge);
                    statusPulse.setFromValue(1.0); statusPulse.setToValue(0.6); statusPulse.setCycleCount(Animation.INDEFINITE); statusPulse.setAutoReverse(true); statusPulse.play();
                }
            } else {
                if (statusPulse != null) {
                    statusPulse.stop();
                    statusBadge.setOpacity(1.0);
                    statusPulse = null;
                }
            }
        });
    }

    /**
     * Unknown colour names get an empty style, which leaves the button with its default look.
     */
    private String getButtonStyle(String color) {
        if (color.equals("blue")) return "-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 10 20; -fx-cursor: hand;";
        if (color.equals("green")) return "-fx-background-color: #16a34a; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 10 20; -fx-cursor: hand;";
        if (color.equals("red")) return "-fx-background-color: #dc2626; -fx-text-fill: white; -fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 10 20; -fx-cursor: hand;";
        return "";
    }

    /**
     * Clears the stylesheets first so that repeated calls on the same scene do not stack duplicate
     * sheets. Any theme value other than dark, including null, uses the light sheet.
     */
    private void applyTheme(Scene scene) {
        if (scene == null) return;
        scene.getStylesheets().clear();

        String theme = ConfigurationManager.getInstance().getTheme();
        String css;
        if ("dark".equalsIgnoreCase(theme)) {
            css = getClass().getResource("/dark-theme.css").toExternalForm();
        } else {
            css = getClass().getResource("/light-theme.css").toExternalForm();
        }
        scene.getStylesheets().add(css);
    }

    private boolean isInternetConnected() {
        return APIManager.canReachServer();
    }

    /**
     * Runs on the Swing thread. It adds no tray icon when the platform has no tray or the logo is
     * missing, and it ignores any failure.
     */
    private void setupSystemTray() {
        if (!SystemTray.isSupported()) return;
        try {
            SystemTray tray = SystemTray.getSystemTray(); InputStream is = getClass().getResourceAsStream(LOGO_PATH);
            if (is != null) {
                java.awt.Image image = ImageIO.read(is); PopupMenu popup = new PopupMenu();
                MenuItem openItem = new MenuItem("Open"); openItem.addActionListener(e -> Platform.runLater(() -> primaryStage.show())); popup.add(openItem);
                MenuItem exitItem = new MenuItem("Exit");
                exitItem.addActionListener(e -> exitApp());
                popup.add(exitItem); trayIcon = new TrayIcon(image, "MOP App", popup); trayIcon.setImageAutoSize(true); tray.add(trayIcon);
            }
        } catch (Exception e) {}
    }

    /**
     * The tray's Exit, and closing the window when there is no tray icon. Stops both schedulers
     * and logs out before ending the process, because implicit exit is off and closing the window
     * alone does not quit the app.
     */
    private void exitApp() {
        stopPolling(); APIManager.logout(); Platform.exit(); System.exit(0);
    }

    /** Asks for the current password before account changes; null when cancelled or empty. */
    private String askCurrentPassword(String title) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText("Enter your current password to confirm.");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        PasswordField pf = new PasswordField();
        pf.setPromptText("Current password");
        dialog.getDialogPane().setContent(pf);
        // Posted to run later so that the focus request takes effect once the dialog is showing.
        Platform.runLater(pf::requestFocus);
        dialog.setResultConverter(bt -> bt == ButtonType.OK ? pf.getText() : null);
        Optional<String> r = dialog.showAndWait();
        return r.isPresent() && !r.get().isEmpty() ? r.get() : null;
    }

    /**
     * Can be called from any thread because the dialog is built and shown inside runLater. The
     * icon is added best-effort, and any failure is ignored.
     */
    private void showAlert(Alert.AlertType alertType, String title, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(alertType); alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(message);
            try { Stage stage = (Stage) alert.getDialogPane().getScene().getWindow(); InputStream iconStream = getClass().getResourceAsStream(LOGO_PATH); if (iconStream != null) stage.getIcons().add(new Image(iconStream)); } catch(Exception e) {}
            alert.showAndWait();
        });
    }

    /** Password input with a show/hide toggle so users can check what they typed. */
    private Node passwordFieldWithToggle(PasswordField passField) {
        String style = passField.getStyle();
        TextField visible = new TextField();
        visible.setPromptText(passField.getPromptText());
        visible.setStyle(style);
        // Binding managed to visible removes the hidden field from layout. The text field's
        // visibility is always the opposite of the password field's.
        visible.managedProperty().bind(visible.visibleProperty());
        passField.managedProperty().bind(passField.visibleProperty());
        visible.visibleProperty().bind(passField.visibleProperty().not());
        visible.textProperty().bindBidirectional(passField.textProperty());
        passField.setVisible(true);

        FontIcon icon = FontIcon.of(FontAwesomeSolid.EYE);
        icon.setIconSize(16);
        icon.setIconColor(Color.web("#6b7280"));
        Button eye = new Button();
        eye.setGraphic(icon);
        eye.setFocusTraversable(false);
        eye.setTooltip(new Tooltip("Show or hide password"));
        eye.setStyle("-fx-background-color: transparent; -fx-cursor: hand; -fx-padding: 6 8;");
        eye.setOnAction(e -> {
            // When the password is being hidden, focus moves to the plain field, and the other way
            // round, so typing continues in whichever field is now shown.
            boolean hiding = passField.isVisible();
            passField.setVisible(!hiding);
            icon.setIconCode(hiding ? FontAwesomeSolid.EYE_SLASH : FontAwesomeSolid.EYE);
            if (hiding) visible.requestFocus(); else passField.requestFocus();
        });

        StackPane fields = new StackPane(passField, visible);
        HBox.setHgrow(fields, Priority.ALWAYS);
        fields.setMaxWidth(Double.MAX_VALUE);

        HBox row = new HBox(4, fields, eye);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMaxWidth(300);
        return row;
    }
}
