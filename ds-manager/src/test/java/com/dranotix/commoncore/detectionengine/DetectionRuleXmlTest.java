/*
 * Checks that a detection rule keeps its name, condition, expected result and action when written
 * with XMLWriter and parsed back by DetectionEngineDigester. It also checks that the digester's
 * second constructor argument decides whether an unregistered element type is refused or kept, and
 * that Rule.validate refuses incomplete rules. A last test covers ExpectedResult matching and
 * version parsing. All tests share the element type registered once in TYPE.
 */
package com.dranotix.commoncore.detectionengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * A detection rule survives being written as XML and read back, and incomplete rules are refused.
 */
class DetectionRuleXmlTest {

    /**
     * Registered once when the class loads, with minimum version 6.0.0; the round trip expects the
     * read rule's required minimum manager version to be "6.0.0", although the rule never sets
     * one.
     */
    private static final SecurityConfigurationElementAssignmentAction.ElementType TYPE = SecurityConfigurationElementAssignmentAction.ElementType
            .registerType("TESTRULETYPE", 5, new VersionConcrete(new int[] { 6, 0, 0 }), null);

    @Test
    void ruleRoundTrip() throws Exception {
        Rule rule = new Rule();
        // The ampersand and angle brackets must be escaped on writing and restored on reading to
        // come back equal.
        rule.setName("Apache & co <2>");
        rule.setCausalInfo("Port 80 is open");
        rule.setConditionEvaluateExpressionName("IsPortOpen");
        // Parameters are set at indexes 0 and 2 only, so the one at index 1 is read back as null:
        // the expected list is ["80", null, "tcp"].
        rule.addConditionEvaluateExpressionParameter(0, "80");
        rule.addConditionEvaluateExpressionParameter(2, "tcp");
        ExpectedResult expected = new ExpectedResult();
        expected.setExpectBoolean(Boolean.TRUE);
        rule.setConditionExpectedResult(expected);
        SecurityConfigurationElementAssignmentAction action = new SecurityConfigurationElementAssignmentAction();
        action.setElementType(TYPE);
        action.setAssign(false);
        action.setTBUID("abc-123");
        rule.setAction(action);
        rule.validate();

        XMLWriter writer = new XMLWriter();
        rule.toXML(writer);
        // With true the digester is strict: the second test shows it throwing a SAXException for
        // an element type that is not registered.
        Rule read = new DetectionEngineDigester(null, true).parseRule(new StringReader(writer.toString()));

        assertEquals("Apache & co <2>", read.getName());
        assertEquals("Port 80 is open", read.getCausalInfo());
        assertEquals("IsPortOpen", read.getConditionEvaluateExpressionName());
        assertEquals(Arrays.asList("80", null, "tcp"), read.getConditionEvaluateExpressionParameters());
        assertEquals(Boolean.TRUE, read.getConditionExpectedResult().getExpectBoolean());
        assertNull(read.getConditionExpectedResult().getExpectNull());
        SecurityConfigurationElementAssignmentAction a = (SecurityConfigurationElementAssignmentAction) read.getAction();
        assertEquals(TYPE, a.getElementType());
        assertFalse(a.isAssign());
        assertEquals("abc-123", a.getTBUID());
        // This version is not set on the rule, so it can only come from TYPE's registration above.
        assertEquals("6.0.0", read.getRequiredMinimumManagerVersion().toString());
    }

    @Test
    void unknownElementTypesAreKeptOnlyWhenLenient() throws Exception {
        String xml = "<Rule name=\"r\"><Condition><Evaluate expression=\"E\"/></Condition>"
                + "<Action type=\"SecurityConfigurationElementAssignment\" elementType=\"NOTLOADED\" assign=\"true\" tbuid=\"t\"/></Rule>";
        // NOTLOADED is never registered, so the strict digester refuses the action.
        assertThrows(SAXException.class, () -> new DetectionEngineDigester(null, true).parseRule(new StringReader(xml)));
        Rule rule = new DetectionEngineDigester(null, false).parseRule(new StringReader(xml));
        // The lenient digester keeps the element type under the name written in the XML.
        assertEquals("NOTLOADED", ((SecurityConfigurationElementAssignmentAction) rule.getAction()).getElementType().toString());
        // not registered by reading it
        assertNull(SecurityConfigurationElementAssignmentAction.ElementType.get("NOTLOADED"));
        // A root element other than Rule is refused even by the lenient digester.
        assertThrows(SAXException.class, () -> new DetectionEngineDigester(null, false).parseRule(new StringReader("<NotARule/>")));
    }

    @Test
    void incompleteRulesAreRefused() {
        Rule rule = new Rule();
        // A new rule fails validation; it still fails with only an evaluate expression and no
        // action.
        assertThrows(ValidationException.class, rule::validate);
        rule.setConditionEvaluateExpressionName("E");
        assertThrows(ValidationException.class, rule::validate);
        SecurityConfigurationElementAssignmentAction action = new SecurityConfigurationElementAssignmentAction();
        action.setElementType(TYPE);
        rule.setAction(action);
        // neither TBUID nor id
        assertThrows(ValidationException.class, rule::validate);
    }

    @Test
    void expectedResultsAndVersions() {
        // With no expectation set, any non-null result such as TRUE matches, but null does not.
        ExpectedResult none = new ExpectedResult();
        assertTrue(none.matches(Boolean.TRUE));
        assertFalse(none.matches(null));
        ExpectedResult isNull = new ExpectedResult();
        isNull.setExpectNull();
        assertTrue(isNull.matches(null));
        assertFalse(isNull.matches("x"));

        VersionFactoryConcrete f = new VersionFactoryConcrete();
        // A missing trailing component compares equal to zero, so "6.0" equals "6.0.0".
        assertEquals(0, f.parse("6.0").compareTo(f.parse("6.0.0")));
        // Major version 20 beats 12; the "-1234" suffix is dropped from toString, giving "20.0.0".
        assertTrue(f.parse("20.0.0-1234").compareTo(f.parse("12.5")) > 0);
        assertEquals("20.0.0", f.parse("20.0.0-1234").toString());
        // Text without digits, such as "beta", is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> f.parse("beta"));
    }
}
