package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.RuleSet

/**
 * Registers new rules.
 */
class RuleSetProvider : com.pinterest.ktlint.core.RuleSetProvider {

    override fun get(): RuleSet {
        // The first argument is the set's id, and every rule passed after it belongs to that set.
        return RuleSet(
            "custom",
            ClassDocumentationRule(),
            FunctionDocumentationRule(),
            NoFixmeRule(),
            ExplicitPublicTypeRule(),
            NoBreakOrContinueRule(),
            ClassNoMethodRule(),
            NoGenericCatchRule(),
            ParameterDocumentationOrderRule()
        )
    }
}
