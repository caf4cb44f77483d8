package serpro.ppgd.irpf.gui.dialogs;

import serpro.ppgd.irpf.DeclaracaoIRPF;

/**
 * Banco, agencia e conta do debito automatico das quotas.
 */
public class PainelDadosDebitoAutomatico extends PainelDadosRestituicao {

    private static final long serialVersionUID = 1L;

    public PainelDadosDebitoAutomatico(DeclaracaoIRPF declaracao) {
        // Same panel as restituicao; only the label text differs.
        super(declaracao, "Conta para o débito automático das quotas:");
    }
}
