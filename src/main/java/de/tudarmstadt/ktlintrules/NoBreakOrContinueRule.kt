/*
 * Reports each break or continue node, labelled ones included, at its start offset with one fixed
 * message; autoCorrect is ignored and the emitted flag is false, so formatting never changes these
 * expressions.
 */
package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import com.pinterest.ktlint.core.ast.ElementType
import org.jetbrains.kotlin.com.intellij.lang.ASTNode

/**
 * Rule to not allow `break` or `continue` expressions, labelled ones included.
 */
class NoBreakOrContinueRule : Rule("no-break-or-continue") {
    override fun visit(node: ASTNode, autoCorrect: Boolean, emit: (Int, String, Boolean) -> Unit) {
        if (node.elementType == ElementType.BREAK || node.elementType == ElementType.CONTINUE) {
            emit(node.startOffset, "Avoid break and continue", false)
        }
    }
}
