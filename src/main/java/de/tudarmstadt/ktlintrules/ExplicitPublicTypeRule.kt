package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtNamedFunction
import org.jetbrains.kotlin.psi.psiUtil.visibilityModifierTypeOrDefault

/**
 * This rule ensures that each public function with an expression body
 * declares its return type explicitly.
 */
class ExplicitPublicTypeRule : Rule("explicit-public-type"){
    override fun visit(node: ASTNode, autoCorrect: Boolean, emit: (offset: Int, errorMessage: String, canBeAutoCorrected: Boolean) -> Unit) {
        val psi = node.psi ?: return

        // A function with no visibility modifier yields PUBLIC here, so unmarked functions are
        // checked too. Local functions are not public and are skipped.
        if(psi is KtNamedFunction && !psi.isLocal && psi.visibilityModifierTypeOrDefault() == KtTokens.PUBLIC_KEYWORD) {
            // An equals token means an expression body, so functions with block bodies are never
            // reported.
            if(psi.equalsToken != null && !psi.hasDeclaredReturnType()) {
                emit(node.startOffset, "Public methods should have explicitly declared return type", false)
            }
        }
    }
}
