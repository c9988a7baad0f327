package de.tudarmstadt.ktlintrules

import com.pinterest.ktlint.core.KtLint
import com.pinterest.ktlint.core.RuleSet
import java.time.LocalDate
import java.util.ServiceLoader
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Lints and formats snippets with the rule set as ktlint joins it, and checks what each rule reports and writes.
 */
class RuleSetTest {

    /**
     * A null ruleId keeps every report. Otherwise only reports whose id matches exactly are kept,
     * and the id includes its "custom:" prefix.
     */
    private fun lint(code: String, ruleId: String? = null, ruleSets: List<RuleSet> = listOf(RuleSetProvider().get())): List<String> {
        val found = mutableListOf<String>()
        KtLint.lint(
            KtLint.ExperimentalParams(text = code, ruleSets = ruleSets, cb = { error, _ ->
                if (ruleId == null || error.ruleId == ruleId) found += "${error.line}:${error.col} ${error.ruleId} ${error.detail}"
            })
        )
        return found
    }

    private fun format(code: String): String =
        KtLint.format(KtLint.ExperimentalParams(text = code, ruleSets = listOf(RuleSetProvider().get()), cb = { _, _ -> }))

    @Test
    fun `ktlint loads the rule set through the service loader and runs all eight rules`() {
        // Gets the rule sets from every provider that ServiceLoader finds on the test classpath,
        // instead of building one directly, so the provider registration is tested too.
        val loaded = ServiceLoader.load(com.pinterest.ktlint.core.RuleSetProvider::class.java).map { it.get() }
        val code = """
            class A

            fun h(): Int = 1

            /**
             * @param b b
             * @param a a
             */
            fun g(a: Int, b: Int) = try { while (true) break } catch (e: Exception) { } // FIXME
        """.trimIndent()
        // Index 1 of the space-split report is the rule id, for example
        // "custom:no-break-or-continue" from "3:21 custom:no-break-or-continue Avoid ...". The
        // sorted set merges repeated ids.
        val ids = lint(code, ruleSets = loaded).map { it.split(" ")[1] }.toSortedSet()
        assertEquals(
            sortedSetOf(
                "custom:document-class", "custom:document-fun", "custom:parameter-documentation-order", "custom:no-fixme",
                "custom:explicit-public-type", "custom:no-break-or-continue", "custom:class-without-function-data-class",
                "custom:no-generic-catch"
            ),
            ids
        )
    }

    @Test
    fun `no-break-or-continue reports each break and continue, labelled ones too`() {
        val code = """
            fun f() {
                outer@ for (i in 0..3) {
                    if (i == 1) continue
                    for (j in 0..3) break@outer
                }
                for (i in 0..3) println(i)
            }
        """.trimIndent()
        // After trimIndent, "continue" starts at column 21 (8 spaces plus "if (i == 1) "), and
        // "break@outer" starts at column 25 (8 spaces plus "for (j in 0..3) ").
        assertEquals(
            listOf(
                "3:21 custom:no-break-or-continue Avoid break and continue",
                "4:25 custom:no-break-or-continue Avoid break and continue"
            ),
            lint(code, "custom:no-break-or-continue")
        )
    }

    @Test
    fun `document-class writes the missing author and since tags into an existing KDoc`() {
        val code = "/**\n * Has doc but no tags.\n */\nclass Tagless {\n    fun f(): Int = 1\n}\n"
        assertEquals(
            listOf("2:2 custom:document-class Missing author tag", "2:2 custom:document-class Missing since tag"),
            lint(code, "custom:document-class")
        )
        // The expected since tag uses day.month.year padded with %02d, so day 5 is written as
        // "05". The expected author is the JVM's user.name.
        val date = LocalDate.now()
        val since = "%02d.%02d.%04d".format(date.dayOfMonth, date.monthValue, date.year)
        assertEquals(
            "/**\n * Has doc but no tags.\n * @author ${System.getProperty("user.name")}\n * @since $since\n */\nclass Tagless {\n    fun f(): Int = 1\n}\n",
            format(code)
        )
    }

    @Test
    fun `document-class reports a class without KDoc, without author and without since`() {
        val code = """
            class A

            /**
             * @since 1.1.2020
             */
            class B

            /**
             * @author me
             */
            class C
        """.trimIndent()
        // A missing KDoc is reported at the class itself. A missing tag is reported at column 2 of
        // the KDoc's first content line.
        assertEquals(
            listOf(
                "1:1 custom:document-class Missing KDoc",
                "4:2 custom:document-class Missing author tag",
                "9:2 custom:document-class Missing since tag"
            ),
            lint(code, "custom:document-class")
        )
    }

    @Test
    fun `document-fun appends a FIXME param tag for each undocumented parameter past three`() {
        val code = "/**\n * Sums.\n * @param a first\n */\nfun sum(a: Int, b: Int, c: Int, d: Int): Int = a + b + c + d\n"
        // The columns follow each parameter's position: "fun sum(" is 8 characters, so a is at 9,
        // b at 17, c at 25 and d at 33. Only a is documented, so only b, c and d are reported.
        assertEquals(
            listOf(
                "5:17 custom:document-fun Please document what you what the parameter \"b\" influences.",
                "5:25 custom:document-fun Please document what you what the parameter \"c\" influences.",
                "5:33 custom:document-fun Please document what you what the parameter \"d\" influences."
            ),
            lint(code, "custom:document-fun")
        )
        assertEquals(
            "/**\n * Sums.\n * @param a first\n * @param b FIXME\n * @param c FIXME\n * @param d FIXME\n */\nfun sum(a: Int, b: Int, c: Int, d: Int): Int = a + b + c + d\n",
            format(code)
        )
    }

    @Test
    fun `document-fun reports a function without KDoc but exempts overrides, OpenApi functions and three parameters`() {
        val code = """
            fun undocumented(): Int = 1

            override fun toString(): String = ""

            @OpenApi
            fun open(): Int = 1

            /**
             * Three.
             */
            fun three(a: Int, b: Int, c: Int): Int = a + b + c
        """.trimIndent()
        // The override, the @OpenApi function and the documented three-parameter function without
        // @param tags produce no report.
        assertEquals(listOf("1:1 custom:document-fun Missing KDoc"), lint(code, "custom:document-fun"))
    }

    @Test
    fun `parameter-documentation-order reports and reorders param tags`() {
        val code = "/**\n * Adds.\n * @param b second\n * @param a first\n */\nfun add(a: Int, b: Int): Int = a + b\n"
        // Each misplaced tag is reported at column 4, where "@" follows " * ".
        assertEquals(
            listOf(
                "3:4 custom:parameter-documentation-order Parameter not at the same place as in the function definition.",
                "4:4 custom:parameter-documentation-order Parameter not at the same place as in the function definition."
            ),
            lint(code, "custom:parameter-documentation-order")
        )
        assertEquals("/**\n * Adds.\n * @param a first\n * @param b second\n */\nfun add(a: Int, b: Int): Int = a + b\n", format(code))
        // This adds a tag for x, which is not a parameter. The expected result keeps x in its
        // place and swaps only the a and b tags.
        val extra = code.replace(" * @param b", " * @param x none\n * @param b")
        assertEquals(extra.replace("b second\n * @param a first", "a first\n * @param b second"), format(extra))
    }

    @Test
    fun `no-fixme reports FIXME in comments and KDoc but not in a string literal`() {
        val code = """
            /**
             * @param x FIXME
             */
            fun f(x: Int): String = "FIXME" // FIXME
        """.trimIndent()
        assertEquals(
            listOf("2:13 custom:no-fixme Autogenerated FIXME detected", "4:33 custom:no-fixme Autogenerated FIXME detected"),
            lint(code, "custom:no-fixme")
        )
    }

    @Test
    fun `explicit-public-type reports a public expression body without type but skips private functions and block bodies`() {
        val code = """
            fun implicit() = 1
            private fun hidden() = 1
            fun block() { }
        """.trimIndent()
        // Only the public function with an expression body and no return type is reported.
        assertEquals(
            listOf("1:1 custom:explicit-public-type Public methods should have explicitly declared return type"),
            lint(code, "custom:explicit-public-type")
        )
    }

    @Test
    fun `class-without-function-data-class reports classes without functions unless exempt`() {
        val code = """
            class Plain
            class Ser : java.io.Serializable
            data class D(val a: Int)
            abstract class Abs
            class Sub : Abs()
            @Entity
            class E
            class WithCompanion {
                companion object {
                    fun create(): WithCompanion = WithCompanion()
                }
            }
        """.trimIndent()
        val message = "custom:class-without-function-data-class class does not have any method. Should it not be a data class?"
        // Plain and Ser are reported, which shows that implementing Serializable does not exempt a
        // class. The data class, the abstract class, its subclass, the @Entity class and the class
        // whose companion object has a function are not reported.
        assertEquals(listOf("1:1 $message", "2:1 $message"), lint(code, "custom:class-without-function-data-class"))
    }

    @Test
    fun `no-generic-catch reports java lang Exception but not a specific exception`() {
        val code = """
            fun f(): Int = try { 1 } catch (e: java.lang.Exception) { 2 }
            fun g(): Int = try { 1 } catch (e: IllegalStateException) { 2 }
        """.trimIndent()
        // The fully qualified java.lang.Exception is caught in f and reported at column 26, where
        // "catch" starts. The specific IllegalStateException in g is not reported.
        assertEquals(
            listOf("1:26 custom:no-generic-catch Please avoid catching generic Exception classes"),
            lint(code, "custom:no-generic-catch")
        )
    }
}
