package kd.bos.form.plugin.bdctrl;

import org.junit.jupiter.api.BeforeEach;

import host.HostTest;

/**
 * Base of the base-data operation tests: the input entities bd_demo and bd_demotree (a tree entity),
 * orgs 100 and 200 as control units of view 16, bd_demo under base-data control with a strategy for
 * org 100 (assignable, "name" locked); the host makes each entity's use-registration table.
 */
abstract class BaseDataHostTest extends HostTest {

    @BeforeEach
    void baseData() {
        run(q("meta src/test/resources/bdctrl/entities.json",
            "data bos_org {'id':100,'number':'root','name':'集团'}",
            "data bos_org {'id':200,'number':'sub','name':'子公司'}",
            "data bos_org_viewschema {'id':16,'number':'16'}",
            "data bos_entityobject {'id':'bd_demo','number':'bd_demo'}",
            "data bd_bddefctrlstrtgy {'id':1,'basedataid':'bd_demo','ctrlview':16}",
            "data bd_basedataview {'id':2,'basedata':'bd_demo','ctrlview':16}",
            "data bd_bdctrlstrtgy {'id':3,'basedataview':2,'cu':100,'entryentity':[{'createorg':100,'ctrlstrategy':'2',"
                + "'subentry_fieldstrtgy':[{'seq':1,'fieldnumber':'name','isallowshare':'1','isallowupdate':'0'}]}]}"));
        run("setting treeentities bd_demotree",
            "sql insert into t_org_structure (forgid, fviewid, fisctrlunit) values (100, 16, '1'), (200, 16, '1')");
    }

    /** Script lines written with single quotes for the JSON's double quotes. */
    static String[] q(String... lines) {
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = lines[i].replace('\'', '"');
        }
        return out;
    }

    /** Runs lines written with single quotes; returns what the last one printed. */
    static String runq(String... lines) {
        return run(q(lines));
    }

    /** A stored bd_demo row: id, number, create org, strategy; its own master. */
    static void demo(long id, String number, long createOrg, String strategy) {
        runq("data bd_demo {'id':" + id + ",'number':'" + number + "','name':'" + number + "','createorg':" + createOrg
            + ",'org':" + createOrg + ",'ctrlstrategy':'" + strategy + "','masterid':" + id + "}");
    }

    /** A stored bd_demotree row under a parent (0 for a root); its long number joined by the host's "!". */
    static void node(long id, String longNumber, long parent, long createOrg) {
        String number = longNumber.substring(longNumber.lastIndexOf('!') + 1);
        runq("data bd_demotree {'id':" + id + ",'number':'" + number + "','longnumber':'" + longNumber + "'"
            + (parent == 0 ? "" : ",'parent':" + parent) + ",'createorg':" + createOrg + ",'ctrlstrategy':'2'}");
    }
}
