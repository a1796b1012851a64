/*
 * Short site-source identifiers, declared as plain enum constants with no fields or methods.
 */
package cn.valvonex.streaminforetriever.SUParse;

public enum SiteSources
{
	td,
	tdu,
	yk,
	wl,
	bd,
	ctf,
	sll,
	af,
	afWeb,
	afi,
	afiWeb,
	afy,
	bb,
	bbi,
	dyd,
	pps,
	fun,
	le,
	letv,
	ones,
	pptv,
	qq,
	iqy,
	sohu,
	somy,
	tdn,
	sjysid,
	sjyfnid,
	urlj,
	urlS,
	douban,
}
