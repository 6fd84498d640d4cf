/*
 * These tests drive ElementalAnalyserPlugin the way the host program does: they set the
 * parameters, set the molecule, run it, then read each result type. The helpers build test
 * molecules from bonded atom chains. The tests then check how the plugin refuses bad input, and
 * what it gives for masses and their precision, formulas, compositions, atom counts and the
 * largest-fragment choice.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.junit.Test;

import java.io.StringReader;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ElementalAnalyserPluginTest {

    /** Adds bonded atoms in a chain, each as atomic number, mass number, implicit H count. */
    private static Molecule chain(Molecule mol, int... atoms) {
        MolAtom previous = null;
        // Atoms come in triples, so the argument count must be a multiple of three, or atoms[i +
        // 1] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < atoms.length; i += 3) {
            MolAtom atom = new MolAtom(atoms[i], atoms[i + 1], atoms[i + 2]);
            mol.add(atom);
            // previous starts as null on every call, so a second chain call on the same molecule
            // starts a new, unbonded fragment.
            if (previous != null) {
                mol.addBond(previous, atom);
            }
            previous = atom;
        }
        return mol;
    }

    /** CH3-13CH2-OD and water. */
    private static Molecule labelled() {
        // Ethanol is C(3H), 13C(2H), O(0H), then 2H as its own atom, plus a separate water; the
        // whole holds C2, H 3+2+1+2 = 8 and O2.
        return chain(chain(new Molecule(), 6, 0, 3, 6, 13, 2, 8, 0, 0, 1, 2, 0), 8, 0, 2);
    }

    /** Sets up the plug-in as the host does, with space-separated parameters. */
    private static ElementalAnalyserPlugin plugin(Molecule mol, String params) throws Exception {
        Properties p = new Properties();
        // Properties.load reads one key=value per line, so each space splits parameters and no
        // value can hold a space; comma lists stay whole.
        p.load(new StringReader(params.replace(' ', '\n')));
        ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
        plugin.setParameters(p);
        plugin.setMolecule(mol);
        plugin.run();
        return plugin;
    }

    /** Returns the results as the host writes them, joined by '|'. */
    private static String run(Molecule mol, String params) throws Exception {
        ElementalAnalyserPlugin plugin = plugin(mol, params);
        String s = "";
        for (Object type : plugin.getResultTypes()) {
            s += "|" + plugin.getResultAsString(type, 0, plugin.getResult(type, 0));
        }
        // Drops the leading '|'; with no result types, s is empty and substring(1) throws
        // StringIndexOutOfBoundsException.
        return s.substring(1);
    }

    @Test
    public void refusesUnknownTypesAndInvalidMolecules() {
        assertThrows(PluginException.class, () -> plugin(labelled(), "type=mass,foo"));
        Molecule sru = labelled();
        sru.addSgroup("SRU");
        for (Molecule mol : new Molecule[] {sru, new RxnMolecule(),
                chain(labelled(), MolAtom.ANY, 0, 0), chain(labelled(), MolAtom.PSEUDO, 0, 0),
                chain(labelled(), MolAtom.RGROUP, 0, 0)}) {
            assertThrows(PluginException.class, () -> plugin(mol, "type=mass"));
        }
    }

    @Test
    public void masses() throws Exception {
        // single=true keeps the ethanol fragment: 12.011 + 13.00335 + 5 × 1.008 + 2.01410 + 15.999
        // = 48.06745. The weights of C, H and O have three decimals, so mass shows 48.067.
        assertEquals("48.067 |48.05150", run(labelled(), "type=mass,exactmass single=true"));
        assertEquals("48.06746|48.0515", run(labelled(), "type=mass,exactmass single=true precision=5"));
        // chlorine's weight has two decimals: no trailing space; no carbon: alphabetical
        assertEquals("36.46|ClH", run(chain(new Molecule(), 17, 0, 1), "type=mass,formula"));
    }

    @Test
    public void formulas() throws Exception {
        assertEquals("C2H8O2|C[13C]H7DO2|C2H6O.H2O|C[13C]H5DO.H2O",
                     run(labelled(), "type=formula,isotopeformula,dotdisconnectedformula,"
                                     + "dotdisconnectedisotopeformula"));
        assertEquals("C[13C]H7[2H]O2|C[13C]H5[2H]O.H2O",
                     run(labelled(), "type=isotopeformula,dotdisconnectedisotopeformula symbolD=false"));
    }

    @Test
    public void compositions() throws Exception {
        // Carbon counts both isotopes by weight: (12.011 + 13.00335) / 48.06746 = 52.04%, written
        // with one decimal as 52.0.
        assertEquals("C 52.0%, H 14.7%, O 33.3%|C 24.99%, [13C] 27.05%, H 10.49%, D 4.19%, O 33.28%",
                     run(labelled(), "type=composition single=true precision=1")
                     + "|" + run(labelled(), "type=isotopecomposition single=true"));
    }

    @Test
    public void atomCounts() throws Exception {
        // Without single, all 12 atoms of both fragments count. With z=1 m=0, only the 7 hydrogens
        // with no mass number count, so D is left out.
        assertEquals("12|7", run(labelled(), "type=atomcount") + "|" + run(labelled(), "type=atomcount z=1 m=0"));
        ElementalAnalyserPlugin plugin = plugin(labelled(), "type=atomcount");
        assertEquals(2, plugin.getResult("atomcount", "6"));
        // "1.2" selects atomic number 1, mass number 2: the one D atom.
        assertEquals(1, plugin.getResult("atomcount", "1.2"));
        assertThrows(PluginException.class, () -> plugin.getResult("atomcount", "C"));
    }

    @Test
    public void singleKeepsLargestFragmentAndResultMoleculeCarriesResults() throws Exception {
        // Water is added first, yet the 3-atom ethanol fragment is kept over the 1-atom water.
        Molecule mol = plugin(chain(chain(new Molecule(), 8, 0, 2), 6, 0, 3, 6, 0, 2, 8, 0, 1),
                              "type=dotdisconnectedformula,mass single=true").getResultMolecule();
        assertEquals("C2H6O|46.069 ", mol.getProperty("dotdisconnectedformula") + "|" + mol.getProperty("mass"));
    }
}
