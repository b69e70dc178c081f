/*
 * A stand-in for the PVS-Studio Java analyzer core, which is another program and is not part of this library.
 * It is started as the core is (java -jar pvs-studio.jar --cfg FILE) and reads the config that AnalyzerConfig writes.
 * It analyses nothing and stands in for a licence server that refuses every licence:
 * the licence check answers "invalid", and an analysis ends with ReturnCodes.INVALID_LICENSE.
 * It does turn a JSON report into a suppress file.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelsatec.AnalyzerConfig;
import com.pelsatec.License;
import com.pelsatec.ReturnCodes;
import com.pelsatec.warnings.JsonFormat;
import com.pelsatec.warnings.SuppressBase;
import com.pelsatec.warnings.Warning;
import com.pelsatec.warnings.WarningsSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AnalyzerCoreStandIn {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private AnalyzerCoreStandIn() {
    }

    public static void main(final String[] args) throws IOException {
        if (args.length != 2 || !args[0].equals("--cfg")) {
            System.out.println("Usage: --cfg FILE");
            System.exit(ReturnCodes.INVALID_CONFIG);
        }
        final AnalyzerConfig config;
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            config = GSON.fromJson(reader, AnalyzerConfig.class);
        }

        if (Boolean.TRUE.equals(config.checkLicense)) {
            final License license = new License();
            license.status = License.Status.Invalid.name();
            System.out.println(new Gson().toJson(license));
            System.exit(ReturnCodes.OK);
        } else if ("toSuppress".equals(config.convert)) {
            System.exit(toSuppress(config.srcConvert, config.dstConvert));
        }
        System.out.println("Invalid License: the analyzer core's stand-in accepts no licence and analyses nothing.");
        System.exit(ReturnCodes.INVALID_LICENSE);
    }

    private static int toSuppress(final String report, final String suppressFile) {
        final SuppressBase suppressBase = new SuppressBase();
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(report), StandardCharsets.UTF_8)) {
            final WarningsSet warnings = new JsonFormat().read(reader, null);
            for (Warning warning : warnings) {
                suppressBase.warnings.add(new SuppressBase.SuppressedWarning(warning));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Unable to read the report " + report + ": " + e);
            return ReturnCodes.COMMON_ERROR;
        }
        try (Writer writer = Files.newBufferedWriter(Paths.get(suppressFile), StandardCharsets.UTF_8)) {
            GSON.toJson(suppressBase, writer);
        } catch (IOException | RuntimeException e) {
            System.out.println("Unable to write the suppress file " + suppressFile + ": " + e);
            return ReturnCodes.COMMON_ERROR;
        }
        System.out.println("Suppress file written: " + suppressFile + " (" + suppressBase.warnings.size() + " warnings)");
        return ReturnCodes.OK;
    }
}
