/*
 * Holds the key of a declaration (its CPF and transmission receipt) together with the
 * contributor's name and the adjustment, full-model and rectifying flags. The full-model flag is
 * the only flag with a setter, and DeclaracaoIRPF.getModelo() uses it to choose the calculation
 * model.
 */
package serpro.ppgd.irpf;

import serpro.ppgd.negocio.Alfa;
import serpro.ppgd.negocio.CPF;

/**
 * Identifica uma declaracao pelo CPF do contribuinte e pelo numero do recibo de transmissao;
 * "0000000000" indica a declaracao ainda nao transmitida.
 */
public class IdentificadorDeclaracao {

    private CPF cpf = new CPF();

    private Alfa nome = new Alfa();

    private boolean ajuste = true;

    private boolean completa;

    private boolean retificadora;

    private Alfa numReciboDecRetif = new Alfa();

    private Alfa numReciboTransmitido = new Alfa("0000000000");

    /**
     * Gson can create instances through this constructor, so an identifier read without a receipt
     * keeps "0000000000" and one read without ajuste keeps true.
     */
    private IdentificadorDeclaracao() {
    }

    /**
     * The receipt replaces the initial "0000000000"; passing that same value keeps the declaration
     * marked as not transmitted.
     */
    public IdentificadorDeclaracao(String cpf, String recibo) {
        this.cpf.setConteudo(cpf);
        this.numReciboTransmitido.setConteudo(recibo);
    }

    public CPF getCpf() {
        return cpf;
    }

    public Alfa getNome() {
        return nome;
    }

    public boolean isAjuste() {
        return ajuste;
    }

    public boolean isCompleta() {
        return completa;
    }

    public void setCompleta(boolean completa) {
        this.completa = completa;
    }

    public boolean isRetificadora() {
        return retificadora;
    }

    public Alfa getNumReciboDecRetif() {
        return numReciboDecRetif;
    }

    public Alfa getNumReciboTransmitido() {
        return numReciboTransmitido;
    }
}
