package com.melromex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FormDetailsTest {

    // A new form_table row is built from copies of the column definitions: filling in the row's
    // conditional sub-field must leave the column template as it was.
    @Test
    public void tableRowCopyDoesNotShareConditionalFields() {
        FormDetails sub = new FormDetails();
        sub.setId("reason");
        sub.setValue("template");
        List<FormDetails> subs = new ArrayList<>();
        subs.add(sub);
        Map<String, List<FormDetails>> conditions = new HashMap<>();
        conditions.put("No", subs);
        FormDetails column = new FormDetails();
        column.setId("done");
        column.setType("list");
        column.setConditions(conditions);

        FormDetails row = FormDetails.makeCopyOf(column);
        FormDetails rowSub = row.getConditions().get("No").get(0);
        rowSub.setValue("typed in the row");

        assertEquals("done", row.getId());
        assertNotSame(sub, rowSub);
        assertEquals("reason", rowSub.getId());
        assertEquals("template", column.getConditions().get("No").get(0).getValue());
    }
}
