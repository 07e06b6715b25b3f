package renlaro.loansNow;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

/**
 * Compares plugin.yml's version with the first line that config.yml's update-check-url answers.
 */
public class UpdateChecker {
    private final LoansNow plugin;

    public UpdateChecker(LoansNow plugin) {
        this.plugin = plugin;
    }

    public void checkNow() {
        // Read on the server thread; the request itself runs off it, as it may be slow.
        String url = plugin.getConfig().getString("update-check-url");
        String current = plugin.getDescription().getVersion();
        Logger logger = plugin.getLogger();
        CompletableFuture.runAsync(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
                String latest = in.readLine().trim();
                if (latest.equals(current)) {
                    logger.info("LoansNow is up to date (" + current + ").");
                } else {
                    logger.warning("A newer version of LoansNow is available: " + latest + " (running " + current + ").");
                }
            } catch (Exception e) {
                logger.warning("Update check failed: " + e);
            }
        });
    }
}
