package com.pelsatec;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import picocli.CommandLine;

/**
 * Converts the string-based task parameters to the Analyzer configuration by
 * mapping them to its command-line arguments.
 * <p>
 * Task parameter names are the Analyzer config field names with the {@link #PREFIX} prefix.
 * The corresponding Analyzer config fields should be annotated with {@link picocli.CommandLine.Option};
 * the first name of the option is used as the command-line argument name.
 */
public abstract class TaskParameterConverter implements TaskParametersProvider {
    /**
     * The prefix which is added to the task parameter names.
     */
    public static final String PREFIX = "pelsatec.";

    /**
     * The task parameters storage to use for conversion.
     */
    @NotNull
    protected final TaskParametersProvider taskParametersProvider;

    /**
     * Creates a new task parameter converter.
     *
     * @param taskParametersProvider The provider of task parameters.
     */
    public TaskParameterConverter(@NotNull TaskParametersProvider taskParametersProvider) {
        this.taskParametersProvider = taskParametersProvider;
    }

    @Override
    public boolean hasTaskParameterWithName(@NotNull String parameterName) {
        return taskParametersProvider.hasTaskParameterWithName(parameterName);
    }

    @Override
    @Nullable
    public String getTaskParameterValue(@NotNull String parameterName) {
        return taskParametersProvider.getTaskParameterValue(parameterName);
    }

    @NotNull
    public static String addPrefix(@NotNull String name) {
        // Names must be passed without the prefix. For example, "foo" becomes "pelsatec.foo", and
        // "pelsatec.foo" throws.
        if (!name.startsWith(PREFIX))
            return PREFIX + name;

        throw new PelsaTecException("The string " + name + " already starts with the prefix: " + PREFIX);
    }

    /**
     * Gets the task parameter names.
     *
     * @return The task parameter names.
     */
    @NotNull
    protected abstract Set<String> getTaskParametersNames();

    /**
     * Converts the task parameter name to the corresponding command line
     * parameter name.
     *
     * @return The corresponding command line parameter name.
     */
    @NotNull
    protected String mapTaskParameterNameToCommandLineArgumentName(@NotNull String taskParameterName) {
        // Only the first name declared in the field's Option annotation is used as the
        // command-line argument.
        return getAnalyzerConfigFieldWithOptionAnnotation(taskParameterName).
                getAnnotation(CommandLine.Option.class).names()[0]; // The first name
    }

    /**
     * Gets the parameter value type to perform conversion.
     *
     * @param parameterName The task parameter name.
     * @return The parameter value type.
     */
    @NotNull
    protected abstract Class<?> getParameterValueType(@NotNull String parameterName);

    /**
     * Static fields initialize in textual order, so this must stay above
     * analyzerConfigNonStaticFieldsNames, which streams it.
     */
    private static final Field[] analyzerConfigNonStaticFields = AnalyzerConfig.getNonStaticFields(AnalyzerConfig.class);

    /**
     * Adds the prefix to each task parameter name.
     *
     * @param taskParametersNames The task parameter names sequence to process.
     * @return The set of task parameter names with prefix.
     */
    protected final Set<String> addPrefixToTaskParametersNames(@NotNull Stream<String> taskParametersNames) {
        // Collecting into a Set merges duplicate names. Any name that already has the prefix makes
        // the whole call throw.
        return taskParametersNames.map(TaskParameterConverter::addPrefix).collect(Collectors.toSet());
    }

    protected final Stream<Field> getAnalyzerConfigFieldsWithOptionAnnotation() {
        return Arrays.stream(analyzerConfigNonStaticFields)
                .filter(f -> f.isAnnotationPresent(CommandLine.Option.class));
    }

    public static Set<String> analyzerConfigNonStaticFieldsNames = Arrays.stream(analyzerConfigNonStaticFields)
            .map(Field::getName)
            .collect(Collectors.toSet());

    /**
     * Gets the field description of a task parameter. It does not contain the specified value,
     * only the field type and which command line parameter name it is attached to.
     *
     * @param taskParameterName The task parameter name to find the field for.
     * @return The corresponding field description.
     */
    @NotNull
    protected final Field getAnalyzerConfigFieldWithOptionAnnotation(@NotNull String taskParameterName) {
        // The prefixed field name is compared with the task parameter name, so callers pass names
        // with the prefix. The first matching field wins.
        Optional<Field> analyzerConfigFieldForTaskParameter = getAnalyzerConfigFieldsWithOptionAnnotation()
                .filter(f -> addPrefix(f.getName()).equals(taskParameterName)).findFirst();

        if (analyzerConfigFieldForTaskParameter.isPresent()) {
            return analyzerConfigFieldForTaskParameter.get();
        }

        throw new PelsaTecException("No mapping found for plugin parameter named: " + taskParameterName);
    }

    /**
     * Maps a task parameter name to the corresponding command-line arguments.
     * Lists with delimiter ";" (for example, <code>A;B;C;D</code>) are automatically unwrapped to
     * form multiple parameter occurrences (for example, <code>name A name B name C name D</code>).
     *
     * @param taskParameterName The task parameter name to map.
     * @return The analyzer command line argument name followed by its value.
     */
    @NotNull
    private Stream<String> mapTaskParameterNameToCommandLineArguments(@NotNull String taskParameterName) {
        String commandLineArgumentName = mapTaskParameterNameToCommandLineArgumentName(taskParameterName);
        String commandLineArgumentValue = getTaskParameterValue(taskParameterName);
        // A parameter that exists but is null or empty fails the conversion; it is not skipped.
        if (commandLineArgumentValue == null || commandLineArgumentValue.isEmpty())
            throw new PelsaTecException("There is no value specified for the plugin parameter named:" + taskParameterName);

        Class<?> parameterValueType = getParameterValueType(taskParameterName);
        // For example, "A;B;C" gives name A name B name C. String.split drops trailing empty
        // parts, so "A;B;" gives only A and B, while "A;;B" yields an empty value.
        if (Collection.class.isAssignableFrom(parameterValueType)) {
            return Stream
                    .of(commandLineArgumentValue.split(";"))
                    .flatMap(it -> Stream.of(commandLineArgumentName, it));
        } else if (Objects.equals(Boolean.class, parameterValueType)) {
            // Boolean parameters are passed as a flag, without the value; a false one gets its value attached.
            return Stream.of("false".equalsIgnoreCase(commandLineArgumentValue) ? commandLineArgumentName + "=false" : commandLineArgumentName);
        } else {
            // Name and value are passed as two separate tokens.
            return Stream.of(commandLineArgumentName, commandLineArgumentValue);
        }
    }

    /**
     * Performs conversion of task parameters into an Analyzer configuration.
     *
     * @return The converted Analyzer configuration.
     */
    @NotNull
    public final AnalyzerConfig convert() {
        // Only names the provider reports as present are converted. Arguments follow the iteration
        // order of the returned set.
        String[] args = getTaskParametersNames().stream()
                .filter(this::hasTaskParameterWithName)
                .flatMap(this::mapTaskParameterNameToCommandLineArguments)
                .toArray(String[]::new);
        // picocli throws a ParameterException when the arguments do not match the options declared
        // on AnalyzerConfig.
        return CommandLine.populateCommand(AnalyzerConfig.blankConfig(), args);
    }
}
