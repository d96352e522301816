/*
 * Checks the public fields of request objects by reflection against per-field format, enum and
 * range annotations, and against claims that tie one field's value to another field. getRule and
 * getClaims expose the parsed annotations as ValidatorRule and ReferredClaim objects.
 * validateClass first applies claims through correctDataByClaims, then runs the private
 * validateField on every public field, recursing into nested objects, object arrays and map values
 * via validateClass and validateMappedData, and ends with the request's own dependency check.
 * Failures come back as ValidateResult trees, and checkAll chooses between stopping at the first
 * failure and collecting all of them. Two static maps, locked on themselves, cache compiled
 * patterns and per-class annotation-check flags.
 */
package com.lorsara.util.connect2.gson.metadata;

import android.content.Context;

import com.lorsara.util.connect2.ApiRequest;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds no instance state: every member is a static method, a static cache or a nested type, and
 * each entry point takes the class or object to inspect as an argument.
 */
public class AttributeValidator {
    /**
     * Immutable description of the rule on one field, as built by getRule. Each constructor sets
     * type plus the fields that belong to that type and leaves every other field null, so a reader
     * must switch on type before reading a field.
     */
    public static class ValidatorRule {
        /**
         * One value per ValidatorRule constructor; the value tells which of the rule's fields
         * carry data.
         */
        public enum ValidatorType {
            RANGE,
            TAGS,
            NUMBERS,
            ENUM,
            PATTERN,
            VALIDATOR,
        }

        public final ValidatorType type;

        /**
         * RANGE bounds and the accepted off value, each null when the annotation gave NaN for it;
         * validateField accepts the off value even when it lies outside min and max.
         */
        public final Double min;
        public final Double max;
        public final Double off;

        /**
         * Allowed sets for TAGS, NUMBERS and ENUM rules; the constructors store the passed arrays
         * by reference.
         */
        public final String[] tags;
        public final int[] numbers;
        public final Class<? extends Enum<?>> restEnum;

        public final Pattern pattern;

        /**
         * Instance built once by getRule for a VALIDATOR rule, whereas validateField builds a
         * fresh one per check.
         */
        public final SomeValidator validator;

        /**
         * PATTERN length bounds; null means the annotation gave a negative length, that is, no
         * bound on that side.
         */
        public final Integer maxLen;
        public final Integer minLen;

        /**
         * The first parameter is the off value, not min; getRule passes them in that order. NaN
         * becomes null: eq NaN, min 0, max 10 gives off null, min 0.0, max 10.0.
         */
        ValidatorRule(double eq, double min, double max) {
            type = ValidatorType.RANGE;
            this.min = Double.isNaN(min) ? null : min;
            this.max = Double.isNaN(max) ? null : max;
            this.off = Double.isNaN(eq) ? null : eq;
            tags = null;
            numbers = null;
            pattern = null;
            validator = null;
            maxLen = null;
            minLen = null;
            restEnum = null;
        }

        /**
         * TAGS rule; getRule reaches it only with a non-empty tag array.
         */
        ValidatorRule(String[] tags) {
            type = ValidatorType.TAGS;
            min = null;
            max = null;
            off = null;
            this.tags = tags;
            numbers = null;
            pattern = null;
            validator = null;
            maxLen = null;
            minLen = null;
            restEnum = null;
        }

        ValidatorRule(int[] numbers) {
            type = ValidatorType.NUMBERS;
            min = null;
            max = null;
            off = null;
            tags = null;
            this.numbers = numbers;
            pattern = null;
            validator = null;
            maxLen = null;
            minLen = null;
            restEnum = null;
        }

        /**
         * ENUM rule; the raw class is stored as given, without a check that it is an enum
         * implementing RestEnum.
         */
        ValidatorRule(Class clazz) {
            type = ValidatorType.ENUM;
            min = null;
            max = null;
            off = null;
            tags = null;
            numbers = null;
            pattern = null;
            validator = null;
            maxLen = null;
            minLen = null;
            restEnum = clazz;
        }

        /**
         * Negative lengths become null while zero is kept, so minLength 0 with maxLength -1 gives
         * minLen 0 and no maxLen.
         */
        ValidatorRule(Pattern pattern, int minLen, int maxLen) {
            type = ValidatorType.PATTERN;
            min = null;
            max = null;
            off = null;
            tags = null;
            numbers = null;
            this.pattern = pattern;
            validator = null;
            this.minLen = minLen < 0 ? null : minLen;
            this.maxLen = maxLen < 0 ? null : maxLen;
            restEnum = null;
        }

        /**
         * getRule builds this only when the format annotation has an empty pattern and names a
         * validator other than StubValidator.
         */
        ValidatorRule(SomeValidator validator) {
            type = ValidatorType.VALIDATOR;
            min = null;
            max = null;
            off = null;
            tags = null;
            numbers = null;
            pattern = null;
            this.validator = validator;
            maxLen = null;
            minLen = null;
            restEnum = null;
        }
    }

    /**
     * One condition read from referredField that decides what happens to targetField.
     * correctDataByClaims clears the target when a claim without reaction fails its condition, and
     * compares the target with the reaction when a claim with reaction meets it.
     */
    public static class ReferredClaim {
        /**
         * BINARY compares a Boolean, RANGE and OUT_OF_RANGE test inclusive numeric bounds, MATCH
         * and MISMATCH test membership in matchList.
         */
        public enum ClaimType {
            BINARY,
            MATCH,
            RANGE,
            MISMATCH,
            OUT_OF_RANGE,
        }
        public final Field targetField;
        public final Field referredField;

        /**
         * Only the fields of the claim's type are set; booleanValue is boxed so that null marks a
         * claim that is not BINARY.
         */
        public final Double minValue;
        public final Double maxValue;
        public final Boolean booleanValue;
        public final List<String> matchList;

        public final ClaimType type;
        /**
         * Expected target value as text; an empty annotation reaction is stored as null, which
         * turns the claim into a clearing claim.
         */
        public final String reactString;

        /**
         * BINARY claim, built by parseClaim when matches holds exactly "true" or "false".
         */
        private ReferredClaim(Field targetField, Field referredField, boolean booleanValue, String reaction) {
            this.targetField = targetField;
            this.referredField = referredField;
            this.minValue = null;
            this.maxValue = null;
            this.booleanValue = booleanValue;
            this.matchList = null;
            this.type = ClaimType.BINARY;
            this.reactString = reaction.isEmpty() ? null : reaction;
        }

        /**
         * The outOfRange flag picks OUT_OF_RANGE, which inverts the inclusive min..max test,
         * otherwise RANGE.
         */
        private ReferredClaim(Field targetField, Field referredField, double minValue, double maxValue, boolean outOfRange, String reaction) {
            this.targetField = targetField;
            this.referredField = referredField;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.booleanValue = null;
            this.matchList = null;
            this.type = outOfRange ? ClaimType.OUT_OF_RANGE : ClaimType.RANGE;
            this.reactString = reaction.isEmpty() ? null : reaction;
        }

        /**
         * Arrays.asList wraps the passed array without copying it; exclude picks MISMATCH, which
         * inverts the membership test.
         */
        private ReferredClaim(Field targetField, Field referredField, String[] match, boolean exclude, String reaction) {
            this.targetField = targetField;
            this.referredField = referredField;
            this.minValue = null;
            this.maxValue = null;
            this.booleanValue = null;
            this.matchList = Arrays.asList(match);
            this.type = exclude ? ClaimType.MISMATCH : ClaimType.MATCH;
            this.reactString = reaction.isEmpty() ? null : reaction;
        }
    }

    /**
     * Sentinel class for the format annotation's validator: getRule and validateField compare the
     * named class with it and treat equality as no validator given, so the code here never
     * instantiates it.
     */
    public static final class StubValidator extends SomeValidator<String> {
        @Override
        public boolean isValid(String value) {
            return false;
        }
    }

    /**
     * Custom check for a format annotation; validateField creates a new instance through
     * Class.newInstance on each check, so a subclass needs an accessible no-argument constructor
     * and no state carries between checks.
     */
    public abstract static class SomeValidator<T> {
        public abstract boolean isValid(T value);
    }

    /**
     * Empty sentinel enum for the enum annotation's enumSet; equality with it means no enum set
     * was given.
     */
    public enum StubEnum implements RestEnum<String> {
        ;

        @Override
        public String getTag() {
            return "";
        }
    }

    /**
     * Implemented by enums whose constants carry a tag; noPost marks constants that are rejected
     * with BAD_KEY or BAD_ITEM when a value is validated for setting.
     */
    public interface RestEnum<T> {
        T getTag();

        default boolean noPost() {
            return false;
        }

        /**
         * The default display text is the tag's string form, so a null tag displays as "null".
         */
        default String getDisplayTag(Context context) {
            return "" + getTag();
        }

        /**
         * Walks the constants in declaration order and, when postOnly is set, drops the noPost
         * ones. Any exception, such as a non-enum class whose getEnumConstants yields null or a
         * constant that is not a RestEnum, makes it return null rather than a partial list.
         */
        static List<String> getDisplayTags(Context context, Class clazz, boolean postOnly) {
            try {
                ArrayList<String> result = new ArrayList<>();
                for (Object item : clazz.getEnumConstants()) {
                    RestEnum restEnum = (RestEnum) item;
                    if (!postOnly || !restEnum.noPost()) {
                        result.add(restEnum.getDisplayTag(context));
                    }
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Same filtering as getDisplayTags but returns the constants themselves; failures also
         * give null.
         */
        static <E> List<E> getTags(Class<? extends E> clazz, boolean postOnly) {
            try {
                ArrayList<E> result = new ArrayList<>();
                for (E item : clazz.getEnumConstants()) {
                    if (!postOnly || !((RestEnum) item).noPost()) {
                        result.add(item);
                    }
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * postOnly false, so noPost constants are found too; validateField relies on this to tell
         * BAD_KEY apart from UNKNOWN_KEY.
         */
        static <E extends Enum<?>> E fromTag(Class clazz, Object tag) {
            return fromTag(clazz, tag, false);
        }

        /**
         * Returns the first constant whose tag equals the given tag, or null when none does or
         * anything throws.
         */
        static <E extends Enum<?>> E fromTag(Class clazz, Object tag, boolean postOnly) {
            try {
                for (Object item : clazz.getEnumConstants()) {
                    RestEnum restEnum = (RestEnum) item;
                    // Uses the tag's own equals, so the types must agree: a constant tagged with
                    // Integer 1 does not match the String "1". A constant with a null tag throws
                    // here and the method returns null.
                    if (restEnum.getTag().equals(tag)) {
                        // A matching noPost constant under postOnly ends the search with null;
                        // later constants with the same tag are not looked at.
                        if (postOnly && restEnum.noPost()) {
                            return null;
                        }
                        return (E) item;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        static <E extends Enum<?>> E fromDisplayTag(Context context, Class clazz, String displayTag) {
            return fromDisplayTag(context, clazz, displayTag, false);
        }

        /**
         * Same search as fromTag, comparing each constant's display text for the given context
         * with String equals.
         */
        static <E extends Enum<?>> E fromDisplayTag(Context context, Class clazz, String displayTag, boolean postOnly) {
            try {
                for (Object item : clazz.getEnumConstants()) {
                    RestEnum restEnum = (RestEnum) item;
                    if (restEnum.getDisplayTag(context).equals(displayTag)) {
                        if (postOnly && restEnum.noPost()) {
                            return null;
                        }
                        return (E) item;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * LISTED marks a result that only groups sub-results; GET_ONLY is turned by validateClass into
     * clearing the field instead of a reported failure; ILLEGAL_CLAIM and INVALID_BY_CLAIM come
     * from claim processing.
     */
    public enum FailedCode {
        LISTED,
        GET_ONLY,
        NULL_DATA,

        OUT_OF_RANGE,
        UNKNOWN_ITEM,
        BAD_ITEM,
        UNKNOWN_KEY,
        BAD_KEY,
        UNKNOWN_FIELD,
        INVALID_SIZE,
        ILLEGAL_FORMAT,
        FAILED_DEPENDENCY,

        ILLEGAL_CLAIM,
        INVALID_BY_CLAIM,
    }

    /**
     * Node of a failure tree: errorFrom names the field, with "[i]" for array elements or "{key}"
     * for map entries, and subResults hold the nested failures.
     */
    public static class ValidateResult {
        public final String errorFrom;
        public final FailedCode errorCode;
        public final ValidateResult[] subResults;
        public final Exception exception;

        /**
         * Leaf result with no sub-results and no exception.
         */
        public ValidateResult(String from, FailedCode errorCode) {
            errorFrom = from;
            this.errorCode = errorCode;
            subResults = null;
            exception = null;
        }

        /**
         * Leaf result that keeps the exception raised while evaluating a claim.
         */
        public ValidateResult(String from, FailedCode errorCode, Exception excep) {
            errorFrom = from;
            this.errorCode = errorCode;
            subResults = null;
            exception = excep;
        }

        /**
         * Group node whose code is LISTED.
         */
        public ValidateResult(String from, ValidateResult[] results) {
            errorFrom = from;
            errorCode = FailedCode.LISTED;
            subResults = results;
            exception = null;
        }

        /**
         * Group node with its own code, used for FAILED_DEPENDENCY.
         */
        public ValidateResult(String from, FailedCode code, ValidateResult[] results) {
            errorFrom = from;
            errorCode = code;
            subResults = results;
            exception = null;
        }
    }

    /**
     * Compiled patterns keyed by their source string; entries are only added, never removed.
     */
    private static HashMap<String, Pattern> patternMap = new HashMap<>();
    public static Pattern getPattern(String patternString, boolean autoCompile) {
        // Lookup and insert happen under one lock, so a string is compiled at most once while it
        // stays in the map.
        synchronized (patternMap) {
            Pattern result = patternMap.get(patternString);
            if (result == null) {
                if (autoCompile) {
                    // Pattern.compile throws PatternSyntaxException for bad syntax; nothing is
                    // then stored and the exception reaches the caller.
                    patternMap.put(patternString, result = Pattern.compile(patternString));
                }
            }
            // Null when the string is not cached and autoCompile is false.
            return result;
        }
    }

    public static ValidatorRule getRule(Class clazz, String fName) {
        // getFields lists public fields including inherited ones; the first field with the name
        // wins, and no match gives null.
        Field[] fields = clazz.getFields();
        Field targetField = null;
        for (Field field : fields) {
            if (field.getName().equals(fName)) {
                targetField = field;
                break;
            }
        }

        if (targetField == null) {
            return null;
        }

        // Only the first present annotation in the order format, enum, range is used here, while
        // validateField throws when a field carries more than one.
        AFormat aFormat = targetField.getAnnotation(AFormat.class);
        AEnum aEnum = targetField.getAnnotation(AEnum.class);
        ARange aRange = targetField.getAnnotation(ARange.class);
        if (aFormat != null) {
            final int minLength = aFormat.minLength();
            final int maxLength = aFormat.maxLength();
            final String pattern = aFormat.pattern();
            final Class eval = aFormat.validator();

            // A non-empty pattern wins over a validator, and lengths alone give no rule: minLength
            // 3 with an empty pattern and StubValidator returns null.
            Pattern compiled = pattern.isEmpty() ? null : getPattern(pattern, true);
            if (compiled != null) {
                return new ValidatorRule(compiled, minLength, maxLength);
            } else if (eval != StubValidator.class) {
                try {
                    // A validator that cannot be instantiated prints its stack trace and yields no
                    // rule.
                    return new ValidatorRule((SomeValidator) eval.newInstance());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else if (aEnum != null){
            final String[] tags = aEnum.tags();
            final int[] nums = aEnum.numbers();
            final Class restEnum = aEnum.enumSet();

            // Tags win over numbers and numbers over an enum set; all empty plus StubEnum gives
            // null.
            if (tags.length > 0) {
                return new ValidatorRule(tags);
            } else if (nums.length > 0) {
                return new ValidatorRule(nums);
            } else if (restEnum != StubEnum.class) {
                return new ValidatorRule(restEnum);
            }
        } else if (aRange != null){
            final double minValue = aRange.min();
            final double maxValue = aRange.max();
            final double eqValue = aRange.off();

            // NaN means an unset value, so a range with all three NaN yields no rule.
            if (!Double.isNaN(minValue) || !Double.isNaN(maxValue) || !Double.isNaN(eqValue)) {
                return new ValidatorRule(eqValue, minValue, maxValue);
            }
        }
        return null;
    }

    public static Map<String, ReferredClaim[]> getClaimMap(Class clazz) {
        // Maps each target field name to its claim array; null when no field carries claims.
        List<ReferredClaim[]> claims = getClaimList(clazz);
        if (claims == null) {
            return null;
        }

        Map<String, ReferredClaim[]> result = new HashMap<>();
        for (ReferredClaim[] claim : claims) {
            // Every claim in an array shares one target field, and getClaims never returns an
            // empty array, so element 0 names the group.
            result.put(claim[0].targetField.getName(), claim);
        }
        return result;
    }

    private static List<ReferredClaim[]> getClaimList(Class clazz) {
        // Works on indexes rather than names so getClaims can exclude the target field's own index
        // when looking up referred fields.
        Field[] fields = clazz.getFields();
        List<ReferredClaim[]> result = null;
        for (int i = 0; i < fields.length; i++) {
            ReferredClaim[] claims = getClaims(fields, i);
            if (claims != null) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                // The last claim of a group has a reaction exactly when any claim has one, because
                // getClaims appends reaction claims. Such groups go to the front in reverse field
                // order; with fields a (reaction), b (none), c (reaction) the list is c, a, b.
                if (claims[claims.length - 1].reactString != null) {
                    result.add(0, claims);
                } else {
                    result.add(claims);
                }
            }
        }
        return result;
    }

    /**
     * Synthetic fields are skipped; an unknown name or a field without claims yields null.
     */
    public static ReferredClaim[] getClaims(Class clazz, String fName) {
        Field[] fields = clazz.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (!fields[i].isSynthetic() && fields[i].getName().equals(fName)) {
                return getClaims(fields, i);
            }
        }
        return null;
    }

    private static ReferredClaim[] getClaims(Field[] fields, int index) {
        // AClaims holds the list of AClaim entries for this field.
        AClaims claims = fields[index].getAnnotation(AClaims.class);
        if (claims == null) {
            return null;
        }
        ArrayList<ReferredClaim> results = new ArrayList<>();
        for (AClaim claim : claims.value()) {
            String referName = claim.listensTo();
            for (int j = 0; j < fields.length; j++) {
                // The target field itself is never its own referred field, and a claim naming no
                // existing field produces nothing.
                if (j != index && !fields[j].isSynthetic() && fields[j].getName().equals(referName)) {
                    ReferredClaim result = parseClaim(fields[index], fields[j], claim);
                    if (result != null) {
                        // Reaction claims are appended while clearing claims are inserted at the
                        // front, which reverses their order: claims R1, C1, C2 become C2, C1, R1.
                        if (result.reactString != null) {
                            results.add(result);
                        } else {
                            results.add(0, result);
                        }
                    }
                }
            }
        }
        // Null instead of an empty array when no claim could be built.
        return results.size() != 0 ? results.toArray(new ReferredClaim[0]) : null;
    }

    private static ReferredClaim parseClaim(Field targetField, Field referredField, AClaim claim) {
        // A single "true" or "false" makes a BINARY claim and ignores excludes; any other match
        // list makes MATCH, or MISMATCH when excludes is set. For example, matches {"1","2"} with
        // excludes set rejects referred values 1 and 2.
        String[] matches = claim.matches();
        if (matches.length > 0) {
            if (matches.length == 1) {
                if (matches[0].equals("true")) {
                    return new ReferredClaim(targetField, referredField, true, claim.reaction());
                } else if (matches[0].equals("false")) {
                    return new ReferredClaim(targetField, referredField, false, claim.reaction());
                }
            }
            return new ReferredClaim(targetField, referredField, matches, claim.excludes(), claim.reaction());
        } else {
            // Without matches, a range claim needs both bounds; with either bound NaN the claim is
            // dropped.
            if (!Double.isNaN(claim.rangeMin()) && !Double.isNaN(claim.rangeMax())) {
                return new ReferredClaim(targetField, referredField, claim.rangeMin(), claim.rangeMax(), claim.excludes(), claim.reaction());
            }
        }
        return null;
    }

    // Clears fields whose claims without a reaction hold, and reports fields whose value differs from the claimed reaction
    private static List<ValidateResult> correctDataByClaims(Class clazz, Object obj, boolean checkAll) {
        // Walks claim groups in getClaimList order, with groups holding a reaction claim first.
        // For each claim, a missing reaction clears the target when the condition fails, and a
        // reaction claim whose condition holds compares the target with the reaction and reports a
        // difference as INVALID_BY_CLAIM. obj is changed in place; the list is null when nothing
        // was reported.
        List<ReferredClaim[]> claimSet = getClaimList(clazz);
        ArrayList<ValidateResult> result = null;
        if (claimSet != null) {
            for (ReferredClaim[] refClaims : claimSet) {
                String fieldName = refClaims[0].targetField.getName();
                // Clearing claims come before reaction claims within a group.
                for (ReferredClaim claim : refClaims) {
                    try {
                        Object targetValue = claim.targetField.get(obj);
                        // A null target ends this group: nothing is left to clear or compare.
                        if (targetValue == null) {
                            break;
                        }
                        boolean nullReaction = claim.reactString == null;
                        Object referredValue = claim.referredField.get(obj);
                        // A null referred value leaves the claim without effect, neither clearing
                        // nor comparing.
                        if (referredValue != null) {
                            boolean match = false;
                            switch (claim.type) {
                                case BINARY: {
                                    match = (Boolean) referredValue == claim.booleanValue;
                                    break;
                                }
                                case RANGE:
                                case OUT_OF_RANGE: {
                                    // Strings are parsed with Double.valueOf, so "abc" throws
                                    // NumberFormatException and ends as ILLEGAL_CLAIM;
                                    // non-numeric, non-string values reach the explicit exception
                                    // below.
                                    Double value = referredValue instanceof String ? Double.valueOf((String) referredValue) :
                                            referredValue instanceof Number ? ((Number) referredValue).doubleValue() : null;
                                    if (value == null) {
                                        throw new RuntimeException("Illegal use of AClaim: check range in non-numeric format!");
                                    }
                                    if (claim.type == ReferredClaim.ClaimType.RANGE) {
                                        // Both bounds are inclusive: with min 1 and max 5, the
                                        // value 5 matches a RANGE claim and 0.5 matches an
                                        // OUT_OF_RANGE claim.
                                        match = value >= claim.minValue && value <= claim.maxValue;
                                    } else {
                                        match = value < claim.minValue || value > claim.maxValue;
                                    }
                                    break;
                                }
                                case MATCH:
                                case MISMATCH: {
                                    // Numbers are compared through toString, so an Integer 3
                                    // matches "3" while a Double 3.0 only matches "3.0".
                                    String value = referredValue instanceof String ? (String) referredValue :
                                            referredValue instanceof Number ? referredValue.toString() : null;
                                    if (value == null) {
                                        throw new RuntimeException("Illegal use of AClaim: find match in unknown format!");
                                    }
                                    for (String item : claim.matchList) {
                                        if (value.equals(item)) {
                                            match = true;
                                            break;
                                        }
                                    }
                                    if (claim.type != ReferredClaim.ClaimType.MATCH) {
                                        match = !match;
                                    }
                                    break;
                                }
                            }
                            // A clearing claim acts when the condition fails and a reaction claim
                            // acts when it holds. Example: MATCH {"A"} without reaction and a
                            // referred value "B" clears the target; BINARY true with reaction
                            // "false" and a referred true requires the target to be false.
                            if (match && !nullReaction || !match && nullReaction) {
                                if (nullReaction) {
                                    // Once the target is cleared, the remaining claims of this
                                    // group are not evaluated.
                                    claim.targetField.set(obj, null);
                                    break;
                                }
                                String reaction = claim.reactString;
                                if (targetValue instanceof Boolean) {
                                    // Boolean reactions must be exactly "true" or "false".
                                    Boolean expected = reaction.equals("true") ? true :
                                            reaction.equals("false") ? false : null;
                                    if (expected == null) {
                                        throw new RuntimeException("Illegal use of AClaim: illegal boolean reaction!");
                                    }
                                    if (!expected.equals(targetValue)) {
                                        if (result == null) {
                                            result = new ArrayList<>();
                                        }
                                        result.add(new ValidateResult(fieldName, FailedCode.INVALID_BY_CLAIM));
                                        if (!checkAll) {
                                            return result;
                                        }
                                    }
                                } else if (targetValue instanceof Number) {
                                    Number expected;
                                    // The reaction is parsed to the target's exact wrapper type
                                    // because equals is false across wrapper types, as with Long 5
                                    // against Integer 5. An Integer target with reaction "5.0"
                                    // throws NumberFormatException and becomes ILLEGAL_CLAIM;
                                    // other Number types such as Short end in the exception below.
                                    if (targetValue instanceof Double) {
                                        expected = Double.parseDouble(reaction);
                                    } else if (targetValue instanceof Integer) {
                                        expected = Integer.parseInt(reaction);
                                    } else if (targetValue instanceof Float) {
                                        expected = Float.parseFloat(reaction);
                                    } else if (targetValue instanceof Long) {
                                        expected = Long.parseLong(reaction);
                                    } else {
                                        expected = null;
                                    }
                                    if (expected == null) {
                                        throw new RuntimeException("Illegal use of AClaim: illegal numeric reaction!");
                                    }
                                    if (!expected.equals(targetValue)) {
                                        if (result == null) {
                                            result = new ArrayList<>();
                                        }
                                        result.add(new ValidateResult(fieldName, FailedCode.INVALID_BY_CLAIM));
                                        if (!checkAll) {
                                            return result;
                                        }
                                    }
                                } else if (targetValue instanceof String) {
                                    // Exact, case-sensitive comparison with the reaction text.
                                    if (!reaction.equals(targetValue)) {
                                        if (result == null) {
                                            result = new ArrayList<>();
                                        }
                                        result.add(new ValidateResult(fieldName, FailedCode.INVALID_BY_CLAIM));
                                        if (!checkAll) {
                                            return result;
                                        }
                                    }
                                } else {
                                    // Targets other than Boolean, Number and String cannot carry a
                                    // reaction.
                                    throw new RuntimeException("Illegal use of AClaim: illegal field type!");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Reflection, parsing and the explicit misuse exceptions all end here as
                        // ILLEGAL_CLAIM with the exception attached; with checkAll the loop moves
                        // on to the next claim.
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        result.add(new ValidateResult(fieldName, FailedCode.ILLEGAL_CLAIM, e));
                        if (!checkAll) {
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static ValidateResult validateField(Object obj, String fieldName, boolean checkAll) throws Exception {
        // Validates one public field by name in setting mode (forSet true, mandatory false); null
        // means the field passed, UNKNOWN_FIELD that no public field has that name.
        Class clazz = obj.getClass();
        final String clsName = clazz.getName();
        final Field[] fields = clazz.getFields();
        boolean[] fieldChecks;
        // The flag array for a class is created on first use with one slot per public field,
        // indexed by position in getFields, and is shared by all later calls for that class name.
        synchronized (verifiedMap) {
            fieldChecks = verifiedMap.get(clsName);
            if (fieldChecks == null) {
                verifiedMap.put(clsName, fieldChecks = new boolean[fields.length]);
            }
        }
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            if (field.getName().equals(fieldName)) {
                // The one-element array lets the private validateField report back that this
                // field's annotation use has been checked.
                boolean[] flag = new boolean[] {fieldChecks[i]};
                ValidateResult result = validateField(clsName, field, field.get(obj), checkAll, false, true, flag);
                // Flags only go from false to true; once set, later calls skip the annotation
                // consistency checks for that field.
                if (!fieldChecks[i] && flag[0]) {
                    fieldChecks[i] = true;
                }
                return result;
            }
        }
        return new ValidateResult(fieldName, FailedCode.UNKNOWN_FIELD);
    }

    public static <T extends ApiRequest> ValidateResult[] validateClass(T obj, boolean checkAll, boolean mandatory) throws Exception {
        // Public entry for requests, always in setting mode, so claims run and getOnly fields are
        // cleared.
        return validateClass((Object) obj, checkAll, mandatory, true);
    }

    /**
     * Returns null when everything passed, otherwise the collected failures, or only the first one
     * when checkAll is false. Field checks read values after claims may have changed them.
     */
    private static ValidateResult[] validateClass(Object obj, boolean checkAll, boolean mandatory, boolean forSet) throws Exception {
        ArrayList<ValidateResult> result = new ArrayList<>();
        Class clazz = obj.getClass();
        final String clsName = clazz.getName();

        if (forSet) {
            // Claims run first, so a target they cleared is then checked as null and fails only
            // under mandatory or nonNull.
            List<ValidateResult> dataCorrection = correctDataByClaims(clazz, obj, checkAll);
            if (dataCorrection != null && dataCorrection.size() > 0) {
                if (!checkAll) {
                    // Without checkAll, claim failures are returned alone and no field is checked.
                    return dataCorrection.toArray(new ValidateResult[0]);
                }
                result.addAll(dataCorrection);
            }
        }

        final Field[] fields = clazz.getFields();

        boolean[] fieldChecks;
        synchronized (verifiedMap) {
            fieldChecks = verifiedMap.get(clsName);
            if (fieldChecks == null) {
                verifiedMap.put(clsName, fieldChecks = new boolean[fields.length]);
            }
        }

        // The same per-class flag handling as the public validateField, applied to every public
        // field in order.
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            boolean[] flag = new boolean[] {fieldChecks[i]};
            ValidateResult subRet = validateField(clsName, field, field.get(obj), checkAll, mandatory, forSet, flag);
            if (!fieldChecks[i] && flag[0]) {
                fieldChecks[i] = true;
            }
            if (subRet != null) {
                // A getOnly field set by the caller is not reported; it is cleared on obj instead.
                if (subRet.errorCode == FailedCode.GET_ONLY) {
                    field.set(obj, null);
                } else {
                    result.add(subRet);
                    if (!checkAll) {
                        return result.toArray(new ValidateResult[0]);
                    }
                }
            }
        }

        // Only ApiRequest objects get a dependency check, so nested plain objects skip it. With
        // checkAll the results are grouped under FAILED_DEPENDENCY named by the class; without it
        // they are returned directly.
        ValidateResult[] dReults = obj instanceof ApiRequest ? ((ApiRequest) obj).checkDependency(checkAll) : null;
        if (dReults != null && dReults.length > 0) {
            if (!checkAll) {
                return dReults;
            }
            result.add(new ValidateResult(clsName, FailedCode.FAILED_DEPENDENCY, dReults));
        }

        return result.isEmpty() ? null : result.toArray(new ValidateResult[0]);
    }

    /**
     * Primitives, String and the wrappers Boolean, Integer, Character, Byte, Short, Double, Long
     * and Float; any other class, such as BigDecimal, counts as an object and gets validated field
     * by field.
     */
    private static boolean isBasicDataType(Class valueClass) {
        return valueClass.isPrimitive() || valueClass.equals(String.class) || valueClass.equals(Boolean.class)
                || valueClass.equals(Integer.class) || valueClass.equals(Character.class) ||
                valueClass.equals(Byte.class) || valueClass.equals(Short.class) || valueClass.equals(Double.class) ||
                valueClass.equals(Long.class) || valueClass.equals(Float.class);
    }

    /**
     * Checks one value against its field's annotations and returns null when it passes.
     * validated[0] comes in as whether the field's annotation use was already checked, and is set
     * once the checks below confirm it.
     */
    private static ValidateResult validateField(String clsName, Field field, Object value, boolean checkAll, boolean mandatory, boolean forSet, boolean[] validated) throws Exception {
        // Synthetic fields are never checked.
        if (field.isSynthetic()) {
            return null;
        }
        final String fieldName = field.getName();
        AAttrib aAttrib = field.getAnnotation(AAttrib.class);
        // In setting mode a getOnly field returns GET_ONLY before any null or annotation check.
        if (aAttrib != null && aAttrib.getOnly()) {
            if (forSet) {
                return new ValidateResult(fieldName, FailedCode.GET_ONLY);
            }
        }

        AFormat aFormat = field.getAnnotation(AFormat.class);
        AEnum aEnum = field.getAnnotation(AEnum.class);
        ARange aRange = field.getAnnotation(ARange.class);

        boolean needCheck = !validated[0];
        // Carrying more than one of the format, enum and range annotations throws; needCheck stays
        // true only with exactly one of them still unchecked.
        if (needCheck) {
            int ruleCount = 0;
            if (aFormat != null) {
                ruleCount++;
            }
            if (aEnum != null) {
                ruleCount++;
            }
            if (aRange != null) {
                ruleCount++;
            }
            if (ruleCount != 0 && ruleCount != 1) {
                throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
            }
            needCheck = ruleCount == 1;
        }
        // A null value marks the field as checked only when no annotation check is pending;
        // otherwise the check waits for a non-null value, since every branch below checks only
        // non-null values.
        if (value == null) {
            if (!needCheck) {
                validated[0] = true;
            }
            // Null fails when the whole pass is mandatory or the field is marked nonNull;
            // otherwise it passes every branch below untouched.
            if (mandatory || aAttrib != null && aAttrib.nonNull()) {
                return new ValidateResult(fieldName, FailedCode.NULL_DATA);
            }
        }
        // The branches follow the same precedence as getRule: format, then enum, then range, then
        // no annotation.
        if (aFormat != null) {
            if (value != null) {
                final int minLength = aFormat.minLength();
                final int maxLength = aFormat.maxLength();
                final String pattern = aFormat.pattern();
                final Class eval = aFormat.validator();

                if (!validated[0]) {
                    // The bounds are compared only when both are given. For example, minLength 2
                    // with maxLength 1 is rejected here, while maxLength -1 leaves no upper bound.
                    if (maxLength >= 0 && minLength > maxLength) {
                        throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                    }
                    // A validator may not be combined with a pattern or with any length of 0 or
                    // more. Without one, a pattern or a positive length is required: minLength 0,
                    // maxLength 0 and an empty pattern are rejected.
                    if (eval != StubValidator.class) {
                        if (minLength >= 0 || maxLength >= 0 || !pattern.isEmpty()) {
                            throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                        }
                    } else {
                        if (pattern.isEmpty() && minLength <= 0 && maxLength <= 0) {
                            throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                        }
                    }

                    validated[0] = true;
                }

                if (eval != StubValidator.class) {
                    // A fresh validator per check; exceptions from its construction or from
                    // isValid propagate to the caller.
                    SomeValidator validator = (SomeValidator) eval.newInstance();
                    if (!validator.isValid(value)) {
                        return new ValidateResult(fieldName, FailedCode.ILLEGAL_FORMAT);
                    }
                } else {
                    // Without a validator the value must be a String; lengths are tested before
                    // the pattern. With minLength 2 and maxLength 4, "abcde" gives INVALID_SIZE
                    // whatever the pattern is, and "abc" goes on to the pattern test.
                    String str = (String) value;
                    if ((minLength >= 0 && str.length() < minLength) || (maxLength >= 0 && str.length() > maxLength)) {
                        return new ValidateResult(fieldName, FailedCode.INVALID_SIZE);
                    } else if (!pattern.isEmpty() && !getPattern(pattern, true).matcher(str).matches()) {
                        return new ValidateResult(fieldName, FailedCode.ILLEGAL_FORMAT);
                    }
                }
            }
        } else if (aEnum != null) {
            if (value != null) {
                final String[] tags = aEnum.tags();
                final int[] nums = aEnum.numbers();
                final Class restEnum = aEnum.enumSet();

                if (!validated[0]) {
                    // Exactly one of tags, numbers and an enum set must be given, otherwise the
                    // annotation use throws.
                    int ruleCount = 0;
                    if (tags.length != 0) {
                        ruleCount++;
                    }
                    if (nums.length != 0) {
                        ruleCount++;
                    }
                    if (restEnum != StubEnum.class) {
                        ruleCount++;
                    }
                    if (ruleCount == 1) {
                        validated[0] = true;
                    } else {
                        throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                    }
                }

                // Tags accept a Map, whose keys are checked, a String array or a single String;
                // any other value type throws.
                if (tags.length != 0) {
                    if (value instanceof Map) {
                        Map valueMap = (Map) value;
                        // One-element holders shared by all entries of this map, so
                        // validateMappedData fixes the value type from the first non-null value.
                        Class[] valueClazz = new Class[1];
                        boolean[] isIterator = new boolean[1];
                        boolean[] strictCheck = new boolean[1];

                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        for (Object rawK : valueMap.keySet()) {
                            boolean exists = false;
                            for (String item : tags) {
                                if (item.equals(rawK)) {
                                    exists = true;
                                    break;
                                }
                            }
                            // An unknown key is recorded and its value is still validated, so one
                            // entry can add two results.
                            if (!exists) {
                                ValidateResult subResult = new ValidateResult(fieldName + "{" + rawK + "}", FailedCode.UNKNOWN_KEY);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }

                            Object rawV = valueMap.get(rawK);
                            ValidateResult subResult = validateMappedData(fieldName + "{" + rawK + "}", rawV, valueClazz, isIterator, strictCheck,
                                    checkAll, mandatory, forSet);
                            if (subResult != null) {
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            // The field's failures are wrapped in a LISTED node named by the
                            // field.
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    } else if (value instanceof String[]) {
                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        String[] data = (String[]) value;
                        for (int i = 0; i < data.length; i++) {
                            String rawV = data[i];
                            boolean exists = false;
                            for (String item : tags) {
                                if (item.equals(rawV)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                // Failing elements are named by index, for example "colors[2]".
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", FailedCode.UNKNOWN_ITEM);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    } else if (value instanceof String) {
                        String data = (String) value;
                        boolean exists = false;
                        for (String item : tags) {
                            if (item.equals(data)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            return new ValidateResult(fieldName, FailedCode.UNKNOWN_ITEM);
                        }
                    } else {
                        throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                    }
                } else if (nums.length != 0) {
                    // Numbers accept an Integer array, where a null element counts as unknown, or
                    // a single Integer; an int array or any other type throws.
                    if (value instanceof Integer[]) {
                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        Integer[] data = (Integer[]) value;
                        for (int i = 0; i < data.length; i++) {
                            Integer rawV = data[i];
                            boolean exists = false;
                            for (int item : nums) {
                                if (rawV != null && item == rawV) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", FailedCode.UNKNOWN_ITEM);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    } else if (value instanceof Integer) {
                        Integer data = (Integer) value;
                        boolean exists = false;
                        for (int item : nums) {
                            if (item == data) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            return new ValidateResult(fieldName, FailedCode.UNKNOWN_ITEM);
                        }
                    } else {
                        throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                    }
                } else if (restEnum != StubEnum.class) {
                    if (value instanceof Map) {
                        Map valueMap = (Map) value;
                        Class[] valueClazz = new Class[1];
                        boolean[] isIterator = new boolean[1];
                        boolean[] strictCheck = new boolean[1];

                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        for (Object rawK : valueMap.keySet()) {
                            // The lookup ignores noPost so a known but non-postable key gives
                            // BAD_KEY rather than UNKNOWN_KEY.
                            Enum enumK = RestEnum.fromTag(restEnum, rawK);
                            if (enumK == null) {
                                ValidateResult subResult = new ValidateResult(fieldName + "{" + rawK + "}", FailedCode.UNKNOWN_KEY);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            } else if (forSet && ((RestEnum) enumK).noPost()) {
                                ValidateResult subResult = new ValidateResult(fieldName + "{" + rawK + "}", FailedCode.BAD_KEY);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }

                            Object rawV = valueMap.get(rawK);
                            ValidateResult subResult = validateMappedData(fieldName + "{" + rawK + "}", rawV, valueClazz, isIterator, strictCheck,
                                    checkAll, mandatory, forSet);
                            if (subResult != null) {
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    } else if (value instanceof String[]) {
                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        String[] data = (String[]) value;
                        for (int i = 0; i < data.length; i++) {
                            String rawV = data[i];
                            // Items resolve through each constant's tag with equals, so String
                            // items match only String tags and Integer items only Integer tags.
                            Enum enumV = RestEnum.fromTag(restEnum, rawV);
                            if (enumV == null) {
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", FailedCode.UNKNOWN_ITEM);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            } else if (forSet && ((RestEnum) enumV).noPost()) {
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", FailedCode.BAD_ITEM);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    } else if (value instanceof Integer[]) {
                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        Integer[] data = (Integer[]) value;
                        for (int i = 0; i < data.length; i++) {
                            Integer rawV = data[i];
                            Enum enumV = RestEnum.fromTag(restEnum, rawV);
                            if (enumV == null) {
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", FailedCode.UNKNOWN_ITEM);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            } else if (forSet && ((RestEnum) enumV).noPost()) {
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", FailedCode.BAD_ITEM);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    } else if (value instanceof Integer || value instanceof String) {
                        // A single Integer or String is resolved the same way as array items;
                        // other types throw.
                        Enum enumV = RestEnum.fromTag(restEnum, value);
                        if (enumV == null) {
                            return new ValidateResult(fieldName, FailedCode.UNKNOWN_ITEM);
                        } else if (forSet && ((RestEnum) enumV).noPost()) {
                            return new ValidateResult(fieldName, FailedCode.BAD_ITEM);
                        }
                    } else {
                        throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                    }
                }
            }
        } else if (aRange != null) {
            if (value != null) {
                final double minValue = aRange.min();
                final double maxValue = aRange.max();
                final double eqValue = aRange.off();

                if (!validated[0]) {
                    // A range needs at least one of min, max and off, and min may not exceed max
                    // when both are set.
                    if (Double.isNaN(minValue) && Double.isNaN(maxValue) && Double.isNaN(eqValue)) {
                        throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                    }
                    if (!Double.isNaN(minValue) && !Double.isNaN(maxValue)) {
                        if (minValue > maxValue) {
                            throw new RuntimeException("Illegal use of Annotation: " + clsName + "." + fieldName + "!");
                        }
                    }

                    validated[0] = true;
                }

                // The value must be a Number, or the cast throws. With min 1, max 10 and off -1:
                // -1 passes, 0 and 11 give OUT_OF_RANGE, 10 passes because the bounds are
                // inclusive.
                Double data = ((Number) value).doubleValue();
                if (!Double.isNaN(eqValue) && data == eqValue) {
                    // the "off" value is always accepted
                } else if ((!Double.isNaN(minValue) && data < minValue)
                        || (!Double.isNaN(maxValue) && data > maxValue)) {
                    return new ValidateResult(fieldName, FailedCode.OUT_OF_RANGE);
                }
            }
        } else {
            // Without annotations there is nothing to verify, so the field is marked checked at
            // once.
            if (!validated[0]) {
                validated[0] = true;
            }
            if (value != null) {
                Class valueClazz = value.getClass();
                if (valueClazz.isArray()) {
                    // Arrays whose component type is basic, such as Integer[], are not inspected;
                    // other arrays have each element validated as an object with the same flags.
                    if (!isBasicDataType(valueClazz.getComponentType())) {
                        int arrayLen = Array.getLength(value);
                        ArrayList<ValidateResult> submissions = new ArrayList<>();
                        for (int i = 0; i < arrayLen; i++) {
                            Object rawV = Array.get(value, i);
                            ValidateResult[] dReults = validateClass(rawV, checkAll, mandatory, forSet);
                            if (dReults != null && dReults.length > 0) {
                                // A failing element is wrapped in a LISTED node named by its
                                // index.
                                ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", dReults);
                                if (!checkAll) {
                                    return subResult;
                                }
                                submissions.add(subResult);
                            }
                        }
                        if (submissions.size() > 0) {
                            return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                        }
                    }
                } else if (Map.class.isAssignableFrom(valueClazz)) {
                    Class[] valueClazz2 = new Class[1];
                    boolean[] isIterator = new boolean[1];
                    boolean[] strictCheck = new boolean[1];

                    ArrayList<ValidateResult> submissions = new ArrayList<>();
                    Map valueMap = (Map) value;
                    for (Object rawK : valueMap.keySet()) {
                        Object rawV = valueMap.get(rawK);
                        ValidateResult subResult = validateMappedData(fieldName + "{" + rawK + "}", rawV, valueClazz2, isIterator, strictCheck,
                                checkAll, mandatory, forSet);
                        if (subResult != null) {
                            if (!checkAll) {
                                return subResult;
                            }
                            submissions.add(subResult);
                        }
                    }
                    if (submissions.size() > 0) {
                        return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                    }
                } else if (!isBasicDataType(valueClazz) && !(value instanceof Enum)) {
                    // Any other non-basic, non-enum object is validated as a nested class with the same
                    // flags.
                    ValidateResult[] dReults = validateClass(value, checkAll, mandatory, forSet);
                    // A nested object's failures are grouped under the field's name.
                    if (dReults != null && dReults.length > 0) {
                        return new ValidateResult(fieldName, dReults);
                    }
                }
            }
        }
        // Null means the value passed or was not subject to any check.
        return null;
    }

    // The value type of a map is taken from its first entry and cached in the array arguments
    private static ValidateResult validateMappedData(String fieldName, Object value, Class[] valueClazz, boolean[] isIterator, boolean[] strictCheck,
                                                     boolean checkAll, boolean mandatory, boolean forSet) throws Exception {
        // The first non-null value decides the cached type for later entries. Arrays cache their
        // component type with isIterator set, and strictCheck is on only for non-basic types. Map
        // values of basic types are not checked at all.
        if (valueClazz[0] == null && value != null) {
            valueClazz[0] = value.getClass();
            if (isIterator[0] = valueClazz[0].isArray()) {
                valueClazz[0] = valueClazz[0].getComponentType();
            }
            strictCheck[0] = !isBasicDataType(valueClazz[0]);
        }
        // strictCheck comes from the cached type, so a map whose first value was basic leaves all
        // its values unchecked, and null values are skipped.
        if (strictCheck[0] && value != null) {
            // For array values each element is validated as an object and named by its index under
            // this entry's name.
            if (isIterator[0]) {
                ArrayList<ValidateResult> submissions = new ArrayList<>();
                int arrayLen = Array.getLength(value);
                for (int i = 0; i < arrayLen; i++) {
                    Object rawV = Array.get(value, i);
                    ValidateResult[] dReults = validateClass(rawV, checkAll, mandatory, forSet);
                    if (dReults != null && dReults.length > 0) {
                        ValidateResult subResult = new ValidateResult(fieldName + "[" + i + "]", dReults);
                        if (!checkAll) {
                            return subResult;
                        }
                        submissions.add(subResult);
                    }
                }
                if (submissions.size() > 0) {
                    return new ValidateResult(fieldName, submissions.toArray(new ValidateResult[0]));
                }
            } else {
                // A single object value is validated with the same checkAll, mandatory and forSet
                // flags and grouped under the entry's name.
                ValidateResult[] dReults = validateClass(value, checkAll, mandatory, forSet);
                if (dReults != null && dReults.length > 0) {
                    return new ValidateResult(fieldName, dReults);
                }
            }
        }
        return null;
    }

    // Per class name: which fields already had their annotation usage checked
    private static HashMap<String, boolean[]> verifiedMap = new HashMap<>();
}
