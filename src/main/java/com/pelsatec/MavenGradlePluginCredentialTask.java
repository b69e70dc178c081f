/*
 * Defines the credential-checking plugin task: its parameter names, a converter that treats each
 * parameter as a string, a usage message and the task body. Execution asks a separate process to
 * check the license from the plugin configuration, prints the outcome and then saves the
 * configuration. Any resulting failure is handed to taskException instead of being thrown.
 */
package com.pelsatec;

import java.util.Arrays;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface MavenGradlePluginCredentialTask extends MavenGradlePluginTask {
    String username_TASK_PARAMETER_NAME = "username";
    String SERIAL_TASK_PARAMETER_NAME = "serialNumber";
    String userName_TASK_PARAMETER_NAME = "userName";
    String LICENSE_KEY_TASK_PARAMETER_NAME = "licenseKey";
    /**
     * Both spellings of the user name key are accepted, and
     * checkAnalyzerConfigContainsFieldsWithNames requires each entry to exist as a field of the
     * analyzer config.
     */
    String[] taskParametersNames = new String[]{
            username_TASK_PARAMETER_NAME,
            userName_TASK_PARAMETER_NAME,
            SERIAL_TASK_PARAMETER_NAME,
            LICENSE_KEY_TASK_PARAMETER_NAME,

    };

    /**
     * Throws PelsaTecException on the first listed name that is absent from the analyzer config's
     * non-static field names.
     */
    static void checkAnalyzerConfigContainsFieldsWithNames() {
        for (String fieldName : taskParametersNames) {
            if (!TaskParameterConverter.analyzerConfigNonStaticFieldsNames.contains(fieldName)) {
                throw new PelsaTecException("Class AnalyzerConfig does not contain a field named " + fieldName);
            }
        }
    }

    class CredentialTaskParameterConverter extends TaskParameterConverter {

        public CredentialTaskParameterConverter(@NotNull TaskParametersProvider taskParametersProvider) {
            super(taskParametersProvider);
        }

        @Override
        protected @NotNull Set<String> getTaskParametersNames() {
            return addPrefixToTaskParametersNames(Arrays.stream(taskParametersNames));
        }

        @Override
        protected @NotNull Class<?> getParameterValueType(@NotNull String taskParameterName) {
            // taskParameterName is itself a String, so this always yields String.class for every
            // credential parameter.
            return taskParameterName.getClass();
        }
    }

    @Override
    @NotNull
    default String commandExampleMessage() {
        String pluginTaskParameterStartFlag = pluginTaskParameterStartFlag();
        String doubleQuotes = "\"";
        // Shows only the userName and licenseKey forms, each quoted and built from the start flag,
        // the prefixed name and a placeholder value.
        return "Invalid command format. Usage: " + taskName() + " "
                + doubleQuotes + pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(userName_TASK_PARAMETER_NAME) + "=USERNAME" + doubleQuotes
                + " "
                + doubleQuotes + pluginTaskParameterStartFlag + TaskParameterConverter.addPrefix(LICENSE_KEY_TASK_PARAMETER_NAME) + "=KEY" + doubleQuotes;
    }

    @Override
    default Exception executeTaskAndGetException(@NotNull PvsJavaPluginConfig pluginConfig, @NotNull JsonProject jsonProject) {
        String incorrectRegistrationInfoMessage = "Incorrect registration info.";
        PelsaTecException pelsaTecException = null;
        try{
            PelsaTecInvoker.CheckLicenseInfoFromSeparateProcess checkLicenseInfo =
                    PelsaTecInvoker.checkLicenseFromPelsaTecJar(pluginConfig);
            // A nonzero exit code means the check process itself failed, so its captured output is
            // echoed and the code is mapped to an exception.
            if (checkLicenseInfo.exitCode == 0){
                if (checkLicenseInfo.valid) {
                    if (checkLicenseInfo.isTimedOut) {
                        System.out.println("Your license is expired");
                    } else {
                        System.out.println("Valid " + checkLicenseInfo.licenseType);
                        // Warns when fewer than 30 whole days remain: 12 days prints a reminder,
                        // while 45 prints nothing.
                        if (checkLicenseInfo.daysLeft < 30) {
                            System.out.printf("Your license will expire in %s days%n", checkLicenseInfo.daysLeft);
                        }
                    }
                } else {
                    System.out.println(incorrectRegistrationInfoMessage);
                    pelsaTecException = new PelsaTecException(incorrectRegistrationInfoMessage);
                }
            } else {
                for(String processStdoutLine : checkLicenseInfo.processStdoutLines){
                    System.out.println(processStdoutLine);
                }
                pelsaTecException =
                        pelsaTecExceptionForRunAnalyzerProcessFromMavenOrGradlePlugins(checkLicenseInfo.exitCode, pluginConfig);
            }
            // Runs whether or not the license was valid, but is skipped if anything above threw.
            pluginConfig.saveToStandardPath();
        } catch (Exception e) {
            System.out.println(incorrectRegistrationInfoMessage);
            pelsaTecException = new PelsaTecException(incorrectRegistrationInfoMessage, e);
        }
        // Receives null when every step succeeded and the license was found valid.
        return taskException(pelsaTecException);
    }
}
