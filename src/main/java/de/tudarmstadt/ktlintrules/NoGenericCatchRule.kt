package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.Rule
import com.pinterest.ktlint.core.ast.ElementType
import org.jetbrains.kotlin.com.intellij.lang.ASTNode
import org.jetbrains.kotlin.psi.KtCatchClause
import org.jetbrains.kotlin.psi.KtFunctionType
import org.jetbrains.kotlin.psi.KtNullableType
import org.jetbrains.kotlin.psi.KtTypeElement
import org.jetbrains.kotlin.psi.KtUserType

/**
 * No rule to catch exceptions of type generic Exception or Throwable or RuntimeException or Error.
 */
class NoGenericCatchRule : Rule("no-generic-catch") {

    override fun visit(
        node: ASTNode,
        autoCorrect: Boolean,
        emit: (Int, String, Boolean) -> Unit
    ) {
        // only operate on `catch` AST nodes
        if (node.elementType != ElementType.CATCH) {
            return
        }

        // stop if this isn't a catch clause
        // we need a catch clause to do our magic
        if (node.psi !is KtCatchClause) {
            return
        }

        // initialize properties that we need down the line
        val catchClause = node.psi as KtCatchClause
        val catchParameter = catchClause.catchParameter
        val typeReference = catchParameter?.typeReference
        // Stays null when the catch has no typed parameter or the type kind is not handled. Null
        // never matches the list below.
        val exceptionClass = typeReference?.let { determineType(it.typeElement) }

        // check for up front defined exceptions
        val disallowedExceptions = listOf(
            "Exception",
            "Throwable",
            "RuntimeException",
            "Error",
            "java.lang.Exception",
            "java.lang.Throwable",
            "java.lang.RuntimeException",
            "java.lang.Error"
        )
        // Comparison is by exact string, so an aliased import of a listed class is not reported.
        if (exceptionClass in disallowedExceptions) {
            emit(node.startOffset, "Please avoid catching generic Exception classes", false)
        }
    }

    companion object {
        private fun determineType(type: KtTypeElement?): String? {
            return when (type) {
                // Foo
                is KtUserType -> type.referenceExpression?.getReferencedName()!!

                // Foo?
                is KtNullableType -> {

                    if (type == type.innerType) {
                        // it's impossible for inner and outer types to be the same
                        null
                    } else {
                        // Unwraps nullability recursively, so "Exception?" is checked as
                        // "Exception".
                        determineType(type.innerType as KtTypeElement)
                    }
                }

                // is our type a (...(...) -> ...)
                is KtFunctionType -> type.text

                // any other type element
                else -> null
            }
        }
    }
}
