/*
 * Holds a mutable list of declaration identifiers, which callers fill and read through itens().
 */
package serpro.ppgd.irpf;

import java.util.ArrayList;
import java.util.List;

/**
 * Colecao de identificadores de declaracao.
 */
public class ColecaoIdDeclaracao {

    private final List<IdentificadorDeclaracao> itens = new ArrayList<>();

    public List<IdentificadorDeclaracao> itens() {
        return itens;
    }
}
