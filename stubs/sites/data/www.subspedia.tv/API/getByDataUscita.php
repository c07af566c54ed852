[{"nome_serie":"The Expanse","num_stagione":"2","num_episodio":"5","data_uscita":"2026-12-15 11:00:00","link_sottotitoli":"http://www.subspedia.tv/sottotitoli/the-expanse-2x05"},
{"nome_serie":"Legion","num_stagione":"1","num_episodio":"12","data_uscita":"2026-12-14 11:00:00","link_sottotitoli":"http://www.subspedia.tv/sottotitoli/legion-1x12"}]
