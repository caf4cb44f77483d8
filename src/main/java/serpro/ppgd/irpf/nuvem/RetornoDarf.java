/*
 * Extends the standard bus reply with the fine, interest and total of a DARF, all kept as strings.
 */
package serpro.ppgd.irpf.nuvem;

/**
 * Retorno do calculo de multa e juros de um DARF.
 */
public class RetornoDarf extends RetornoBarramento {

    /**
     * Values stay as text; callers do any parsing or arithmetic.
     */
    private String valorMulta;

    private String valorJuros;

    private String valorTotal;

    public String getValorMulta() {
        return valorMulta;
    }

    public void setValorMulta(String valorMulta) {
        this.valorMulta = valorMulta;
    }

    public String getValorJuros() {
        return valorJuros;
    }

    public void setValorJuros(String valorJuros) {
        this.valorJuros = valorJuros;
    }

    public String getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(String valorTotal) {
        this.valorTotal = valorTotal;
    }
}
